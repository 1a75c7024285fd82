/*
 * Immutable value holding the parameters of an anomaly event processor: a type string and a
 * TimeRange, written to JSON as "type" and "timerange". Instances are made only through the nested
 * Builder. Its setters reject null, and build() refuses to create an object until both properties
 * are set, so equals, hashCode and toString can use both fields without null checks.
 */
package org.zennoren.plugins.securityapp.anomaly.processor;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jspecify.annotations.Nullable;

final class AutoValue_AnomalyEventProcessorParameters extends AnomalyEventProcessorParameters {
  private final String type;

  private final TimeRange timerange;

  /**
   * Private: only the Builder's build() calls this, and it checks both values for null first.
   */
  private AutoValue_AnomalyEventProcessorParameters(String type, TimeRange timerange) {
    this.type = type;
    this.timerange = timerange;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("timerange")
  @Override
  public TimeRange timerange() {
    return timerange;
  }

  @Override
  public String toString() {
    return "AnomalyEventProcessorParameters{"
        + "type=" + type + ", "
        + "timerange=" + timerange
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AnomalyEventProcessorParameters and reads the other object through its
    // accessors, so another implementation with equal type and timerange also compares equal.
    if (o instanceof AnomalyEventProcessorParameters) {
      AnomalyEventProcessorParameters that = (AnomalyEventProcessorParameters) o;
      return this.type.equals(that.type())
          && this.timerange.equals(that.timerange());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in as multiply by 1000003, then XOR with the field's hash; int overflow
    // just wraps. Both fields take part, so equal objects get equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= timerange.hashCode();
    return h$;
  }

  static final class Builder extends AnomalyEventProcessorParameters.Builder {
    private @Nullable String type;
    private @Nullable TimeRange timerange;
    Builder() {
    }
    @Override
    public AnomalyEventProcessorParameters.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public AnomalyEventProcessorParameters.Builder timerange(TimeRange timerange) {
      if (timerange == null) {
        throw new NullPointerException("Null timerange");
      }
      this.timerange = timerange;
      return this;
    }
    @Override
    public AnomalyEventProcessorParameters build() {
      // Collects every missing name before failing. With neither set, the message reads "Missing
      // required properties: type timerange".
      if (this.type == null
          || this.timerange == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.timerange == null) {
          missing.append(" timerange");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AnomalyEventProcessorParameters(
          this.type,
          this.timerange);
    }
  }

}
