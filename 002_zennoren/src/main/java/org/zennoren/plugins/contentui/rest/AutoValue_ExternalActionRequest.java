/*
 * Immutable request body for an external action, with actionId, type, title, fieldNames and
 * options; it reuses the options type of the stored action. Instances come only from the nested
 * Builder, since the constructor is private. Each setter rejects null at once, and build() refuses
 * to finish until all five properties are set. Because of that, equals, hashCode and toString use
 * the fields without null checks.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import org.zennoren.plugins.contentui.ExternalAction;

final class AutoValue_ExternalActionRequest extends ExternalActionRequest {

  private final String actionId;

  private final String type;

  private final String title;

  private final List<String> fieldNames;

  private final ExternalAction.Options options;

  /**
   * Takes the builder's values as given; the builder has already checked that none is null.
   */
  private AutoValue_ExternalActionRequest(
      String actionId,
      String type,
      String title,
      List<String> fieldNames,
      ExternalAction.Options options) {
    this.actionId = actionId;
    this.type = type;
    this.title = title;
    this.fieldNames = fieldNames;
    this.options = options;
  }

  /**
   * Only action_id is snake case; the other keys match the property names.
   */
  @JsonProperty("action_id")
  @Override
  public String actionId() {
    return actionId;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("fieldNames")
  @Override
  public List<String> fieldNames() {
    return fieldNames;
  }

  @JsonProperty("options")
  @Override
  public ExternalAction.Options options() {
    return options;
  }

  @Override
  public String toString() {
    return "ExternalActionRequest{"
        + "actionId=" + actionId + ", "
        + "type=" + type + ", "
        + "title=" + title + ", "
        + "fieldNames=" + fieldNames + ", "
        + "options=" + options
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares with any ExternalActionRequest through its accessors, one property at a time in
    // declaration order, and stops at the first difference.
    if (o instanceof ExternalActionRequest) {
      ExternalActionRequest that = (ExternalActionRequest) o;
      return this.actionId.equals(that.actionId())
          && this.type.equals(that.type())
          && this.title.equals(that.title())
          && this.fieldNames.equals(that.fieldNames())
          && this.options.equals(that.options());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in each property's hash in order by multiplying by 1000003 and XORing, so equal
    // requests hash alike. The int may wrap.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.actionId.hashCode();
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.fieldNames.hashCode();
    h$ *= 1000003;
    h$ ^= this.options.hashCode();
    return h$;
  }

  /**
   * Each field stays null until its setter is called, and null is how build() recognises an unset
   * property.
   */
  static final class Builder extends ExternalActionRequest.Builder {
    private String actionId;
    private String type;
    private String title;
    private List<String> fieldNames;
    private ExternalAction.Options options;
    Builder() {
    }
    @Override
    public ExternalActionRequest.Builder actionId(String actionId) {
      // Failing here names the bad argument at the call, rather than letting it show up later as a
      // missing property.
      if (actionId == null) {
        throw new NullPointerException("Null actionId");
      }
      this.actionId = actionId;
      return this;
    }
    @Override
    public ExternalActionRequest.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ExternalActionRequest.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public ExternalActionRequest.Builder fieldNames(List<String> fieldNames) {
      if (fieldNames == null) {
        throw new NullPointerException("Null fieldNames");
      }
      this.fieldNames = fieldNames;
      return this;
    }
    @Override
    public ExternalActionRequest.Builder options(ExternalAction.Options options) {
      if (options == null) {
        throw new NullPointerException("Null options");
      }
      this.options = options;
      return this;
    }
    @Override
    public ExternalActionRequest build() {
      // Lists every unset property, not just the first. With only actionId and title set, the
      // message is "Missing required properties: type fieldNames options".
      String missing = "";
      if (this.actionId == null) {
        missing += " actionId";
      }
      if (this.type == null) {
        missing += " type";
      }
      if (this.title == null) {
        missing += " title";
      }
      if (this.fieldNames == null) {
        missing += " fieldNames";
      }
      if (this.options == null) {
        missing += " options";
      }
      // An empty string means all five were set, so the constructor below never receives null.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ExternalActionRequest(
          this.actionId,
          this.type,
          this.title,
          this.fieldNames,
          this.options);
    }
  }

}
