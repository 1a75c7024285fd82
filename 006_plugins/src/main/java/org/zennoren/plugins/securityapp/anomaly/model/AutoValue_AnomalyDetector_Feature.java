package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_AnomalyDetector_Feature extends AnomalyDetector.Feature {

  private final String featureId;
  private final String featureName;
  private final boolean enabled;
  private final AnomalyDetector.Aggregation aggregation;

  private AutoValue_AnomalyDetector_Feature(
      @Nullable String featureId,
      String featureName,
      boolean enabled,
      AnomalyDetector.Aggregation aggregation) {
    this.featureId = featureId;
    this.featureName = featureName;
    this.enabled = enabled;
    this.aggregation = aggregation;
  }

  @JsonProperty("feature_id")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public String featureId() {
    return featureId;
  }

  @JsonProperty("feature_name")
  @Override
  public String featureName() {
    return featureName;
  }

  @JsonProperty("feature_enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

  @JsonProperty("aggregation_query")
  @Override
  public AnomalyDetector.Aggregation aggregation() {
    return aggregation;
  }

  @Override
  public String toString() {
    return "Feature{"
        + "featureId=" + featureId + ", "
        + "featureName=" + featureName + ", "
        + "enabled=" + enabled + ", "
        + "aggregation=" + aggregation
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AnomalyDetector.Feature) {
      AnomalyDetector.Feature that = (AnomalyDetector.Feature) o;
      return (this.featureId == null ? that.featureId() == null : this.featureId.equals(that.featureId()))
          && this.featureName.equals(that.featureName())
          && this.enabled == that.enabled()
          && this.aggregation.equals(that.aggregation());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (featureId == null) ? 0 : this.featureId.hashCode();
    h$ *= 1000003;
    h$ ^= this.featureName.hashCode();
    h$ *= 1000003;
    h$ ^= this.enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.aggregation.hashCode();
    return h$;
  }

  static final class Builder extends AnomalyDetector.Feature.Builder {
    private String featureId;
    private String featureName;
    private Boolean enabled;
    private AnomalyDetector.Aggregation aggregation;
    Builder() {
    }
    @Override
    public AnomalyDetector.Feature.Builder featureId(String featureId) {
      this.featureId = featureId;
      return this;
    }
    @Override
    public AnomalyDetector.Feature.Builder featureName(String featureName) {
      if (featureName == null) {
        throw new NullPointerException("Null featureName");
      }
      this.featureName = featureName;
      return this;
    }
    @Override
    public AnomalyDetector.Feature.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }
    @Override
    public AnomalyDetector.Feature.Builder aggregation(AnomalyDetector.Aggregation aggregation) {
      if (aggregation == null) {
        throw new NullPointerException("Null aggregation");
      }
      this.aggregation = aggregation;
      return this;
    }
    @Override
    public AnomalyDetector.Feature build() {
      String missing = "";
      if (this.featureName == null) {
        missing += " featureName";
      }
      if (this.enabled == null) {
        missing += " enabled";
      }
      if (this.aggregation == null) {
        missing += " aggregation";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AnomalyDetector_Feature(
          this.featureId,
          this.featureName,
          this.enabled,
          this.aggregation);
    }
  }

}
