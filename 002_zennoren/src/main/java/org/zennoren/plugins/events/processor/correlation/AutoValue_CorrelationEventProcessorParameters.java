/*
 * Immutable parameters for one correlation processor run: a type, a TimeRange and a batch size.
 * The Builder refuses null type and timerange, and batchSize must be set explicitly before build()
 * succeeds. toBuilder() loads an existing instance into a builder that already has every property
 * set, so a caller can change one value, such as the timerange, and build again.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jspecify.annotations.Nullable;

final class AutoValue_CorrelationEventProcessorParameters extends CorrelationEventProcessorParameters {

  private final String type;

  private final TimeRange timerange;

  private final int batchSize;

  private AutoValue_CorrelationEventProcessorParameters(
      String type,
      TimeRange timerange,
      int batchSize) {
    this.type = type;
    this.timerange = timerange;
    this.batchSize = batchSize;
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

  @JsonProperty("batch_size")
  @Override
  public int batchSize() {
    return batchSize;
  }

  @Override
  public String toString() {
    return "CorrelationEventProcessorParameters{"
        + "type=" + type + ", "
        + "timerange=" + timerange + ", "
        + "batchSize=" + batchSize
        + "}";
  }

  /**
   * Accepts any CorrelationEventProcessorParameters and compares through its accessors; TimeRange
   * equality is whatever that type's equals defines.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CorrelationEventProcessorParameters) {
      CorrelationEventProcessorParameters that = (CorrelationEventProcessorParameters) o;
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
    // The int batch size is XORed in directly; for 500, the value 500 is mixed into the running
    // hash.
    h$ ^= this.batchSize;
    return h$;
  }

  /**
   * Returns a new builder seeded from this object; changes to it never affect this instance.
   */
  @Override
  public CorrelationEventProcessorParameters.Builder toBuilder() {
    return new AutoValue_CorrelationEventProcessorParameters.Builder(this);
  }

  static final class Builder extends CorrelationEventProcessorParameters.Builder {
    private @Nullable String type;
    private @Nullable TimeRange timerange;
    private int batchSize;
    /**
     * Only bit 1 is used, marking that batchSize was set.
     */
    private byte set$0;
    Builder() {
    }
    /**
     * Copying the source's batchSize counts as setting it, so the flag is raised here and build()
     * succeeds without further calls.
     */
    Builder(CorrelationEventProcessorParameters source) {
      this.type = source.type();
      this.timerange = source.timerange();
      this.batchSize = source.batchSize();
      set$0 = (byte) 1;
    }
    @Override
    public CorrelationEventProcessorParameters.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public CorrelationEventProcessorParameters.Builder timerange(TimeRange timerange) {
      if (timerange == null) {
        throw new NullPointerException("Null timerange");
      }
      this.timerange = timerange;
      return this;
    }
    @Override
    public CorrelationEventProcessorParameters.Builder batchSize(int batchSize) {
      this.batchSize = batchSize;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public CorrelationEventProcessorParameters build() {
      // Succeeds only when batchSize was set and both references are non-null.
      if (set$0 == 1
          && this.type != null
          && this.timerange != null) {
        return new AutoValue_CorrelationEventProcessorParameters(
            this.type,
            this.timerange,
            this.batchSize);
      }
      // With nothing set the message is "Missing required properties: type timerange batchSize".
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
  }

}
