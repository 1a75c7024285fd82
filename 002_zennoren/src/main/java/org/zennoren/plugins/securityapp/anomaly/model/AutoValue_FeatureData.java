/*
 * Pairs one feature's id and name with a double value, read from "feature_id", "feature_name" and
 * "data". The Builder requires all three. The string setters refuse null, and because a double
 * cannot be null, a bit flag records whether data() was called. build() reports every missing
 * property together before calling the private constructor.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_FeatureData extends FeatureData {

  private final String featureId;

  private final String featureName;

  /**
   * Primitive, so it has no null state. An unset value would look like 0.0, which is why the
   * builder tracks it separately.
   */
  private final double data;

  private AutoValue_FeatureData(
      String featureId,
      String featureName,
      double data) {
    this.featureId = featureId;
    this.featureName = featureName;
    this.data = data;
  }

  @JsonProperty(value = "feature_id")
  @Override
  public String featureId() {
    return featureId;
  }

  @JsonProperty(value = "feature_name")
  @Override
  public String featureName() {
    return featureName;
  }

  @JsonProperty(value = "data")
  @Override
  public double data() {
    return data;
  }

  @Override
  public String toString() {
    return "FeatureData{"
        + "featureId=" + featureId + ", "
        + "featureName=" + featureName + ", "
        + "data=" + data
        + "}";
  }

  /**
   * Compares data by bit pattern through doubleToLongBits, so two NaN values count as equal while
   * 0.0 and -0.0 do not. This matches how hashCode treats the value.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FeatureData) {
      FeatureData that = (FeatureData) o;
      return this.featureId.equals(that.featureId())
           && this.featureName.equals(that.featureName())
           && Double.doubleToLongBits(this.data) == Double.doubleToLongBits(that.data());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.featureId.hashCode();
    h$ *= 1000003;
    h$ ^= this.featureName.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit pattern into 32 bits by XORing its high and low halves. For 1.0 the bits
    // are 0x3FF0000000000000, giving 0x3FF00000 ^ 0 = 0x3FF00000.
    h$ ^= (int) ((Double.doubleToLongBits(this.data) >>> 32) ^ Double.doubleToLongBits(this.data));
    return h$;
  }

  static final class Builder extends FeatureData.Builder {
    private @Nullable String featureId;
    private @Nullable String featureName;
    private double data;
    /**
     * Bit 0 is set once data() has been called. Without it, a legitimate 0.0 could not be told
     * apart from a value never supplied.
     */
    private byte set$0;
    @Override
    public FeatureData.Builder featureId(String featureId) {
      if (featureId == null) {
        throw new NullPointerException("Null featureId");
      }
      this.featureId = featureId;
      return this;
    }
    @Override
    public FeatureData.Builder featureName(String featureName) {
      if (featureName == null) {
        throw new NullPointerException("Null featureName");
      }
      this.featureName = featureName;
      return this;
    }
    @Override
    public FeatureData.Builder data(double data) {
      this.data = data;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public FeatureData build() {
      // If only featureId was set, the message reads "Missing required properties: featureName
      // data".
      if (set$0 != 1
          || this.featureId == null
          || this.featureName == null) {
        StringBuilder missing = new StringBuilder();
        if (this.featureId == null) {
          missing.append(" featureId");
        }
        if (this.featureName == null) {
          missing.append(" featureName");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" data");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FeatureData(
          this.featureId,
          this.featureName,
          this.data);
    }
  }

}
