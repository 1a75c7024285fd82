/*
 * Holds the per-run parameters of the Sigma correlation processor (a type string, a time range and
 * a batch size) as an immutable value, with a Builder that checks all three are set before
 * build(). toBuilder() copies an existing value into a new Builder, so a caller can change one
 * property and build a fresh instance without touching the original.
 */
package org.zennoren.plugins.securityapp.sigma.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jspecify.annotations.Nullable;

final class AutoValue_SigmaCorrelationEventProcessorParameters extends SigmaCorrelationEventProcessorParameters {

  private final String type;

  private final TimeRange timerange;

  private final int batchSize;

  private AutoValue_SigmaCorrelationEventProcessorParameters(
      String type,
      TimeRange timerange,
      int batchSize) {
    this.type = type;
    this.timerange = timerange;
    this.batchSize = batchSize;
  }

  @JsonProperty(value = "type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "timerange")
  @Override
  public TimeRange timerange() {
    return timerange;
  }

  @JsonProperty(value = "batch_size")
  @Override
  public int batchSize() {
    return batchSize;
  }

  @Override
  public String toString() {
    return "SigmaCorrelationEventProcessorParameters{"
        + "type=" + type + ", "
        + "timerange=" + timerange + ", "
        + "batchSize=" + batchSize
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any SigmaCorrelationEventProcessorParameters through its accessors,
    // matching the hashCode below field for field.
    if (o instanceof SigmaCorrelationEventProcessorParameters) {
      SigmaCorrelationEventProcessorParameters that = (SigmaCorrelationEventProcessorParameters) o;
      return this.type.equals(that.type())
          && this.timerange.equals(that.timerange())
          && this.batchSize == that.batchSize();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.timerange.hashCode();
    h$ *= 1000003;
    // batchSize is already an int, so it is XORed in directly with no folding.
    h$ ^= this.batchSize;
    return h$;
  }

  @Override
  public SigmaCorrelationEventProcessorParameters.Builder toBuilder() {
    // Returns a new Builder, so changes made through it never reach this instance.
    return new AutoValue_SigmaCorrelationEventProcessorParameters.Builder(this);
  }

  static final class Builder extends SigmaCorrelationEventProcessorParameters.Builder {
    private @Nullable String type;
    private @Nullable TimeRange timerange;
    private int batchSize;
    /**
     * Bit 1 records that batchSize was set, since 0 is both its default and a legal value.
     */
    private byte set$0;

    Builder() {
    }

    Builder(SigmaCorrelationEventProcessorParameters source) {
      this.type = source.type();
      this.timerange = source.timerange();
      this.batchSize = source.batchSize();
      // The copy takes its batchSize from the source, so its bit is set here; without it, build()
      // on an unchanged copy would report batchSize as missing.
      set$0 = (byte) 1;
    }

    @Override
    public SigmaCorrelationEventProcessorParameters.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorParameters.Builder timerange(TimeRange timerange) {
      if (timerange == null) {
        throw new NullPointerException("Null timerange");
      }
      this.timerange = timerange;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorParameters.Builder batchSize(int batchSize) {
      this.batchSize = batchSize;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorParameters build() {
      // build() needs type and timerange non-null and the batchSize bit set. For example, a fresh
      // Builder given only a timerange fails with "Missing required properties: type batchSize".
      if (set$0 != 1
          || this.type == null
          || this.timerange == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.timerange == null) {
          missing.append(" timerange");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" batchSize");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SigmaCorrelationEventProcessorParameters(
          this.type,
          this.timerange,
          this.batchSize);
    }
  }

}
