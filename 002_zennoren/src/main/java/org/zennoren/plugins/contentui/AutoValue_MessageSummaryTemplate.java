/*
 * Immutable value implementation of MessageSummaryTemplate, with a nested builder. templateId,
 * summary and title are required and are checked both by their setters and by build; id and
 * description may stay null. toBuilder copies all five values into a new Builder so that a changed
 * copy can be built. equals and hashCode compare those same five fields.
 */
package org.zennoren.plugins.contentui;

import com.fasterxml.jackson.annotation.JsonProperty;
import javax.annotation.Nullable;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_MessageSummaryTemplate extends MessageSummaryTemplate {

  /**
   * Mongo document id, held apart from templateId, which is a separate required field.
   */
  private final String id;

  private final String templateId;

  private final String summary;

  private final String title;

  private final String description;

  /**
   * Private, so only Builder.build creates instances, once the required fields are known to be
   * set.
   */
  private AutoValue_MessageSummaryTemplate(
      @Nullable String id,
      String templateId,
      String summary,
      String title,
      @Nullable String description) {
    this.id = id;
    this.templateId = templateId;
    this.summary = summary;
    this.title = title;
    this.description = description;
  }

  @Id
  @ObjectId
  @JsonProperty(MessageSummaryTemplate.FLD_MONGO_ID)
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(MessageSummaryTemplate.FLD_TEMPLATE_ID)
  @Override
  public String templateId() {
    return templateId;
  }

  @JsonProperty(MessageSummaryTemplate.FLD_SUMMARY)
  @Override
  public String summary() {
    return summary;
  }

  @JsonProperty(MessageSummaryTemplate.FLD_TITLE)
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(MessageSummaryTemplate.FLD_DESCRIPTION)
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @Override
  public String toString() {
    return "MessageSummaryTemplate{"
        + "id=" + id + ", "
        + "templateId=" + templateId + ", "
        + "summary=" + summary + ", "
        + "title=" + title + ", "
        + "description=" + description
        + "}";
  }

  /**
   * Accepts any MessageSummaryTemplate. id and description match when both are null, and the three
   * required fields are compared directly.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MessageSummaryTemplate) {
      MessageSummaryTemplate that = (MessageSummaryTemplate) o;
      return ((this.id == null) ? (that.id() == null) : this.id.equals(that.id()))
          && this.templateId.equals(that.templateId())
          && this.summary.equals(that.summary())
          && this.title.equals(that.title())
          && ((this.description == null) ? (that.description() == null) : this.description.equals(that.description()));
    }
    return false;
  }

  /**
   * Starts at 1, then for each field multiplies by 1000003 and XORs in its hash, using 0 for null,
   * so templates that are equal by equals hash equally.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.templateId.hashCode();
    h$ *= 1000003;
    h$ ^= this.summary.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : this.description.hashCode();
    return h$;
  }

  /**
   * Seeds a new Builder with this object's values, and the original stays unchanged.
   */
  @Override
  public MessageSummaryTemplate.Builder toBuilder() {
    return new AutoValue_MessageSummaryTemplate.Builder(this);
  }

  static final class Builder extends MessageSummaryTemplate.Builder {
    private String id;
    private String templateId;
    private String summary;
    private String title;
    private String description;
    Builder() {
    }
    /**
     * Copies the source through its accessors for use by toBuilder.
     */
    Builder(MessageSummaryTemplate source) {
      this.id = source.id();
      this.templateId = source.templateId();
      this.summary = source.summary();
      this.title = source.title();
      this.description = source.description();
    }
    @Override
    public MessageSummaryTemplate.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public MessageSummaryTemplate.Builder templateId(String templateId) {
      // Rejects null immediately. The description setter has no such check because description is
      // optional.
      if (templateId == null) {
        throw new NullPointerException("Null templateId");
      }
      this.templateId = templateId;
      return this;
    }
    @Override
    public MessageSummaryTemplate.Builder summary(String summary) {
      if (summary == null) {
        throw new NullPointerException("Null summary");
      }
      this.summary = summary;
      return this;
    }
    @Override
    public MessageSummaryTemplate.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public MessageSummaryTemplate.Builder description(String description) {
      this.description = description;
      return this;
    }
    /**
     * Gathers all missing required names before throwing. For example, a Builder on which only
     * title was set fails with "Missing required properties: templateId summary".
     */
    @Override
    public MessageSummaryTemplate build() {
      String missing = "";
      if (this.templateId == null) {
        missing += " templateId";
      }
      if (this.summary == null) {
        missing += " summary";
      }
      if (this.title == null) {
        missing += " title";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MessageSummaryTemplate(
          this.id,
          this.templateId,
          this.summary,
          this.title,
          this.description);
    }
  }

}
