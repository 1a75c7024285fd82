/*
 * Immutable record of a feature id, feature name and numeric data value, serialized as feature_id,
 * feature_name and data. The nested Builder rejects null strings at once and build() lists every
 * property not yet set, so built instances never hold null strings.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_FeatureData extends FeatureData {

  private final String featureId;
  private final String featureName;
  private final double data;

  private AutoValue_FeatureData(String featureId, String featureName, double data) {
    this.featureId = featureId;
    this.featureName = featureName;
    this.data = data;
  }

  @JsonProperty("feature_id")
  @Override
  public String featureId() {
    return featureId;
  }

  @JsonProperty("feature_name")
  @Override
  public String featureName() {
    return featureName;
  }

  @JsonProperty("data")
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

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FeatureData) {
      FeatureData that = (FeatureData) o;
      // Doubles are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ, which
      // keeps equals consistent with hashCode.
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
    // Folds the 64-bit pattern into an int by xoring its halves; for data 1.0 the bits are
    // 0x3FF0000000000000, giving 0x3FF00000 = 1072693248.
    h$ ^= (int) ((Double.doubleToLongBits(this.data) >>> 32) ^ Double.doubleToLongBits(this.data));
    return h$;
  }

  static final class Builder extends FeatureData.Builder {
    private String featureId;
    private String featureName;
    /**
     * Boxed so build() can tell an unset value (null) from one set to 0.0; calling data(0.0)
     * counts as set.
     */
    private Double data;
    Builder() {
    }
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
      return this;
    }
    @Override
    public FeatureData build() {
      // A builder with only featureName set fails with "Missing required properties: featureId
      // data".
      String missing = "";
      if (this.featureId == null) {
        missing += " featureId";
      }
      if (this.featureName == null) {
        missing += " featureName";
      }
      if (this.data == null) {
        missing += " data";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FeatureData(
          this.featureId,
          this.featureName,
          this.data);
    }
  }

}
