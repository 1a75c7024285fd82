/*
 * Immutable value implementation of ExternalAction, with its nested builder. Every field except id
 * is required: the setters reject null at once and build rejects any field left unset, so each
 * instance has actionId, type, title, fieldNames and options. toBuilder seeds a fresh Builder with
 * the current values to make a changed copy. equals and hashCode cover all six fields.
 */
package org.zennoren.plugins.contentui;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import javax.annotation.Nullable;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_ExternalAction extends ExternalAction {

  private final String id;

  private final String actionId;

  private final String type;

  private final String title;

  /**
   * Field names as given to the builder. They are compared with List.equals, so element order
   * matters for equality.
   */
  private final List<String> fieldNames;

  /**
   * Nested value holding the optional url, compared through its own equals.
   */
  private final ExternalAction.Options options;

  /**
   * Private, so only Builder.build calls it, after checking the required fields.
   */
  private AutoValue_ExternalAction(
      @Nullable String id,
      String actionId,
      String type,
      String title,
      List<String> fieldNames,
      ExternalAction.Options options) {
    this.id = id;
    this.actionId = actionId;
    this.type = type;
    this.title = title;
    this.fieldNames = fieldNames;
    this.options = options;
  }

  @Id
  @ObjectId
  @JsonProperty(ExternalAction.FLD_ID)
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(ExternalAction.FLD_ACTION_ID)
  @Override
  public String actionId() {
    return actionId;
  }

  @JsonProperty(ExternalAction.FLD_TYPE)
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(ExternalAction.FLD_TITLE)
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(ExternalAction.FLD_FIELD_NAMES)
  @Override
  public List<String> fieldNames() {
    return fieldNames;
  }

  @JsonProperty(ExternalAction.FLD_OPTIONS)
  @Override
  public ExternalAction.Options options() {
    return options;
  }

  /**
   * The options part is printed through the Options toString, as Options{url=...}.
   */
  @Override
  public String toString() {
    return "ExternalAction{"
        + "id=" + id + ", "
        + "actionId=" + actionId + ", "
        + "type=" + type + ", "
        + "title=" + title + ", "
        + "fieldNames=" + fieldNames + ", "
        + "options=" + options
        + "}";
  }

  /**
   * Accepts any ExternalAction. Only id is null-checked, because build guarantees the other five
   * fields are non-null.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ExternalAction) {
      ExternalAction that = (ExternalAction) o;
      return ((this.id == null) ? (that.id() == null) : this.id.equals(that.id()))
          && this.actionId.equals(that.actionId())
          && this.type.equals(that.type())
          && this.title.equals(that.title())
          && this.fieldNames.equals(that.fieldNames())
          && this.options.equals(that.options());
    }
    return false;
  }

  /**
   * Folds the six field hashes by multiplying by 1000003 and then XORing, starting from 1 and
   * using 0 for a null id. The list's hash depends on element order, which matches equals.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : this.id.hashCode();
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
   * Returns a Builder holding this instance's values, so building from it after one change yields
   * a modified copy.
   */
  @Override
  public ExternalAction.Builder toBuilder() {
    return new AutoValue_ExternalAction.Builder(this);
  }

  /**
   * Holds values until build. A Builder made by the no-argument constructor starts with every
   * field null.
   */
  static final class Builder extends ExternalAction.Builder {
    private String id;
    private String actionId;
    private String type;
    private String title;
    private List<String> fieldNames;
    private ExternalAction.Options options;
    Builder() {
    }
    /**
     * Takes the source's values through its accessors, and toBuilder uses it for that.
     */
    Builder(ExternalAction source) {
      this.id = source.id();
      this.actionId = source.actionId();
      this.type = source.type();
      this.title = source.title();
      this.fieldNames = source.fieldNames();
      this.options = source.options();
    }
    @Override
    public ExternalAction.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public ExternalAction.Builder actionId(String actionId) {
      if (actionId == null) {
        throw new NullPointerException("Null actionId");
      }
      this.actionId = actionId;
      return this;
    }
    @Override
    public ExternalAction.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ExternalAction.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public ExternalAction.Builder fieldNames(List<String> fieldNames) {
      if (fieldNames == null) {
        throw new NullPointerException("Null fieldNames");
      }
      this.fieldNames = fieldNames;
      return this;
    }
    @Override
    public ExternalAction.Builder options(ExternalAction.Options options) {
      if (options == null) {
        throw new NullPointerException("Null options");
      }
      this.options = options;
      return this;
    }
    /**
     * Names every unset required field in one message. For example, with only fieldNames and
     * options unset, it throws "Missing required properties: fieldNames options".
     */
    @Override
    public ExternalAction build() {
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
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ExternalAction(
          this.id,
          this.actionId,
          this.type,
          this.title,
          this.fieldNames,
          this.options);
    }
  }

}
