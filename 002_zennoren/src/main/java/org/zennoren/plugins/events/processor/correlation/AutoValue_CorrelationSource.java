/*
 * Immutable triple of a title, an event definition type and an event definition id. There is no
 * builder: the package-private constructor is the only way to create one and does all validation
 * itself. equals and hashCode use all three values.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_CorrelationSource extends CorrelationSource {

  private final String title;

  private final String eventDefinitionType;

  private final String eventDefinitionId;

  /**
   * Checks and stores each argument in turn, so when several are null the exception names only the
   * first, title before type before id.
   */
  AutoValue_CorrelationSource(
      String title,
      String eventDefinitionType,
      String eventDefinitionId) {
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (eventDefinitionType == null) {
      throw new NullPointerException("Null eventDefinitionType");
    }
    this.eventDefinitionType = eventDefinitionType;
    if (eventDefinitionId == null) {
      throw new NullPointerException("Null eventDefinitionId");
    }
    this.eventDefinitionId = eventDefinitionId;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("event_definition_type")
  @Override
  public String eventDefinitionType() {
    return eventDefinitionType;
  }

  @JsonProperty("event_definition_id")
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  @Override
  public String toString() {
    return "CorrelationSource{"
        + "title=" + title + ", "
        + "eventDefinitionType=" + eventDefinitionType + ", "
        + "eventDefinitionId=" + eventDefinitionId
        + "}";
  }

  /**
   * Plain equals on each property suffices because the constructor never lets any of them be null.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CorrelationSource) {
      CorrelationSource that = (CorrelationSource) o;
      return this.title.equals(that.title())
          && this.eventDefinitionType.equals(that.eventDefinitionType())
          && this.eventDefinitionId.equals(that.eventDefinitionId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes all three values in declaration order, matching the properties equals compares.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.eventDefinitionType.hashCode();
    h$ *= 1000003;
    h$ ^= this.eventDefinitionId.hashCode();
    return h$;
  }

}
