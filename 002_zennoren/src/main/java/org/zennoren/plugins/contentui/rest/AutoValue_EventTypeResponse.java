/*
 * Immutable value behind EventTypeResponse with three optional properties: summary,
 * indicatorTemplate and defaultIndicator. They are written to JSON under those same names.
 * Equality and the hash code treat null as a value of its own, so two responses with the same
 * nulls are equal.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import javax.annotation.Nullable;

final class AutoValue_EventTypeResponse extends EventTypeResponse {

  private final String summary;

  private final IndicatorTemplateResponse indicatorTemplate;

  private final String defaultIndicator;

  /**
   * There are no null checks because every property may be absent.
   */
  AutoValue_EventTypeResponse(
      @Nullable String summary,
      @Nullable IndicatorTemplateResponse indicatorTemplate,
      @Nullable String defaultIndicator) {
    this.summary = summary;
    this.indicatorTemplate = indicatorTemplate;
    this.defaultIndicator = defaultIndicator;
  }

  @JsonProperty("summary")
  @Nullable
  @Override
  public String summary() {
    return summary;
  }

  @JsonProperty("indicatorTemplate")
  @Nullable
  @Override
  public IndicatorTemplateResponse indicatorTemplate() {
    return indicatorTemplate;
  }

  @JsonProperty("defaultIndicator")
  @Nullable
  @Override
  public String defaultIndicator() {
    return defaultIndicator;
  }

  @Override
  public String toString() {
    return "EventTypeResponse{"
        + "summary=" + summary + ", "
        + "indicatorTemplate=" + indicatorTemplate + ", "
        + "defaultIndicator=" + defaultIndicator
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any EventTypeResponse, not only this class, by comparing through the other object's
    // accessors.
    if (o instanceof EventTypeResponse) {
      EventTypeResponse that = (EventTypeResponse) o;
      return ((this.summary == null) ? (that.summary() == null) : this.summary.equals(that.summary()))
          && ((this.indicatorTemplate == null) ? (that.indicatorTemplate() == null) : this.indicatorTemplate.equals(that.indicatorTemplate()))
          && ((this.defaultIndicator == null) ? (that.defaultIndicator() == null) : this.defaultIndicator.equals(that.defaultIndicator()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each property in order, multiplies by 1000003 and XORs in that
    // property's hash, using 0 for null. With all three null the result is 1000003 cubed, wrapped
    // to int.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (summary == null) ? 0 : this.summary.hashCode();
    h$ *= 1000003;
    h$ ^= (indicatorTemplate == null) ? 0 : this.indicatorTemplate.hashCode();
    h$ *= 1000003;
    h$ ^= (defaultIndicator == null) ? 0 : this.defaultIndicator.hashCode();
    return h$;
  }

}
