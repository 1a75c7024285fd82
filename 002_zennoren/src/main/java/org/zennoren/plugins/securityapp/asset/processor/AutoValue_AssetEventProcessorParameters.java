/*
 * Holds the immutable values of one asset processor run: a type name and a time range, both
 * required. The nested Builder rejects null in either setter, and `build()` rejects a builder in
 * which either value was never set. `toBuilder()` copies both values into a fresh builder.
 */
package org.zennoren.plugins.securityapp.asset.processor;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@SuppressWarnings("Nullness")
final class AutoValue_AssetEventProcessorParameters extends AssetEventProcessorParameters {

  private final String type;

  private final TimeRange timerange;

  /**
   * This constructor is reached only from `Builder.build()`, so both fields are always non-null
   * here.
   */
  private AutoValue_AssetEventProcessorParameters(
      String type,
      TimeRange timerange) {
    this.type = type;
    this.timerange = timerange;
  }

  @JsonProperty(value = "type") @Override public String type() { return type; }

  @JsonProperty(value = "timerange") @Override public TimeRange timerange() { return timerange; }

  @Override
  public String toString() {
    return "AssetEventProcessorParameters{"
        + "type=" + type + ", "
        + "timerange=" + timerange
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any `AssetEventProcessorParameters` can be equal to this one. Both the type and the time
    // range must match through `equals`.
    if (o instanceof AssetEventProcessorParameters) {
      AssetEventProcessorParameters that = (AssetEventProcessorParameters) o;
      return this.type.equals(that.type())
           && this.timerange.equals(that.timerange());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash is built by multiplying by 1000003 and then XORing each field's hash, in the order
    // type then time range.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= timerange.hashCode();
    return h$;
  }

  @Override
  public AssetEventProcessorParameters.Builder toBuilder() {
    return new AutoValue_AssetEventProcessorParameters.Builder(this);
  }

  static final class Builder extends AssetEventProcessorParameters.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable TimeRange timerange;
    Builder() {
    }
    /**
     * Copying from an existing value fills both fields, so `build()` succeeds unless a setter
     * later fails.
     */
    Builder(AssetEventProcessorParameters source) {
      this.type = source.type();
      this.timerange = source.timerange();
    }
    @Override
    public AssetEventProcessorParameters.Builder type(String type) {
      // Null fails here at set time, so in `build()` a null field can only mean the setter was
      // never called.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public AssetEventProcessorParameters.Builder timerange(TimeRange timerange) {
      if (timerange == null) {
        throw new NullPointerException("Null timerange");
      }
      this.timerange = timerange;
      return this;
    }
    @Override
    public AssetEventProcessorParameters build() {
      // For example, a builder with neither value set throws "Missing required properties: type
      // timerange".
      if (this.type == null || this.timerange == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.timerange == null) {
          missing.append(" timerange");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AssetEventProcessorParameters(
          this.type,
          this.timerange);
    }
  }

}
