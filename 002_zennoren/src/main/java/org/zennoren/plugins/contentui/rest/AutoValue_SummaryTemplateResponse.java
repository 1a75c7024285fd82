/*
 * Immutable value behind SummaryTemplateResponse holding one required summary, written to JSON as
 * summary. A null summary is rejected when the object is created.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_SummaryTemplateResponse extends SummaryTemplateResponse {

  private final String summary;

  AutoValue_SummaryTemplateResponse(
      String summary) {
    if (summary == null) {
      throw new NullPointerException("Null summary");
    }
    this.summary = summary;
  }

  @JsonProperty("summary")
  @Override
  public String summary() {
    return summary;
  }

  @Override
  public String toString() {
    return "SummaryTemplateResponse{"
        + "summary=" + summary
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any SummaryTemplateResponse with an equal summary counts as equal.
    if (o instanceof SummaryTemplateResponse) {
      SummaryTemplateResponse that = (SummaryTemplateResponse) o;
      return this.summary.equals(that.summary());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash is 1000003 XOR the summary's hash, the one-property case of the usual fold.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.summary.hashCode();
    return h$;
  }

}
