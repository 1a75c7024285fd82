/*
 * Immutable value behind MessageSummaryTemplateRequest with a required templateId, summary and
 * title and an optional description. They are written to JSON under template_id, summary, title
 * and description. The constructor enforces the required ones, so equality and the hash code only
 * need null handling for description.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import javax.annotation.Nullable;

final class AutoValue_MessageSummaryTemplateRequest extends MessageSummaryTemplateRequest {

  private final String templateId;

  private final String summary;

  private final String title;

  private final String description;

  AutoValue_MessageSummaryTemplateRequest(
      String templateId,
      String summary,
      String title,
      @Nullable String description) {
    // The checks run in declaration order and throw at the first null. With both summary and title
    // null, the message is "Null summary".
    if (templateId == null) {
      throw new NullPointerException("Null templateId");
    }
    this.templateId = templateId;
    if (summary == null) {
      throw new NullPointerException("Null summary");
    }
    this.summary = summary;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    this.description = description;
  }

  @JsonProperty("template_id")
  @Override
  public String templateId() {
    return templateId;
  }

  @JsonProperty("summary")
  @Override
  public String summary() {
    return summary;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("description")
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @Override
  public String toString() {
    return "MessageSummaryTemplateRequest{"
        + "templateId=" + templateId + ", "
        + "summary=" + summary + ", "
        + "title=" + title + ", "
        + "description=" + description
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any MessageSummaryTemplateRequest and compares through its accessors.
    if (o instanceof MessageSummaryTemplateRequest) {
      MessageSummaryTemplateRequest that = (MessageSummaryTemplateRequest) o;
      // Description is the only property that may be null, so it alone goes through the null-aware
      // comparison.
      return this.templateId.equals(that.templateId())
          && this.summary.equals(that.summary())
          && this.title.equals(that.title())
          && ((this.description == null) ? (that.description() == null) : this.description.equals(that.description()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.templateId.hashCode();
    h$ *= 1000003;
    h$ ^= this.summary.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    // A missing description contributes 0 after the last multiply, which keeps the hash defined
    // for the optional property.
    h$ ^= (description == null) ? 0 : this.description.hashCode();
    return h$;
  }

}
