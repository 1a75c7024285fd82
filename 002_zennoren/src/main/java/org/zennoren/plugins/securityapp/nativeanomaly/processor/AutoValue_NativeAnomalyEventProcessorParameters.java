/*
 * Immutable value holding the processor's type, time range and batch size, serialized by Jackson
 * under the property names type, timerange and batch_size. The constructor is private, so
 * instances come only from the nested Builder's build, which first checks that all three
 * properties were set. toBuilder copies an existing instance into a new builder so a changed copy
 * can be built. equals and hashCode cover all three fields.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jspecify.annotations.Nullable;

final class AutoValue_NativeAnomalyEventProcessorParameters extends NativeAnomalyEventProcessorParameters {
  private final String type;

  private final TimeRange timerange;

  /**
   * A primitive int cannot be null, so the builder records separately whether it was set.
   */
  private final int batchSize;

  private AutoValue_NativeAnomalyEventProcessorParameters(String type, TimeRange timerange, int batchSize) {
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
    return "NativeAnomalyEventProcessorParameters{"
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
    // Accepts any NativeAnomalyEventProcessorParameters and compares through its accessors, not
    // only instances of this class.
    if (o instanceof NativeAnomalyEventProcessorParameters) {
      NativeAnomalyEventProcessorParameters that = (NativeAnomalyEventProcessorParameters) o;
      return this.type.equals(that.type())
          && this.timerange.equals(that.timerange())
          && this.batchSize == that.batchSize();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Before each field's hash is XORed in, the running value is multiplied by 1000003, so the
    // order of the fields changes the result.
    int h = 1;
    h *= 1000003;
    h ^= type.hashCode();
    h *= 1000003;
    h ^= timerange.hashCode();
    h *= 1000003;
    h ^= batchSize;
    return h;
  }

  @Override
  public NativeAnomalyEventProcessorParameters.Builder toBuilder() {
    return new AutoValue_NativeAnomalyEventProcessorParameters.Builder(this);
  }

  static final class Builder extends NativeAnomalyEventProcessorParameters.Builder {
    private @Nullable String type;
    private @Nullable TimeRange timerange;
    private int batchSize;
    /**
     * Bit 0 is set once batchSize has been given; without it an explicit 0 could not be told apart
     * from the int default.
     */
    private byte set$0;
    Builder() {
    }
    Builder(NativeAnomalyEventProcessorParameters source) {
      this.type = source.type();
      this.timerange = source.timerange();
      this.batchSize = source.batchSize();
      // Copying from a source marks batchSize as set, so a builder from toBuilder can build at
      // once.
      set$0 = (byte) 1;
    }
    @Override
    public NativeAnomalyEventProcessorParameters.Builder type(String type) {
      // Nulls are rejected here, so the null checks in build only catch fields that were never
      // set.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorParameters.Builder timerange(TimeRange timerange) {
      if (timerange == null) {
        throw new NullPointerException("Null timerange");
      }
      this.timerange = timerange;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorParameters.Builder batchSize(int batchSize) {
      this.batchSize = batchSize;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorParameters build() {
      // Each missing property is named in the message; a builder with only type unset fails with
      // "Missing required properties: type".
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
      return new AutoValue_NativeAnomalyEventProcessorParameters(
          this.type,
          this.timerange,
          this.batchSize);
    }
  }

}
