/*
 * Reads one feature value of an anomaly result from JSON through its builder, using the keys
 * feature_id, feature_name and data and skipping unknown keys.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

/**
 * The value of one detector feature in an anomaly result.
 */
@AutoValue
@JsonDeserialize(builder = FeatureData.Builder.class)
public abstract class FeatureData {
    @JsonProperty("feature_id")
    public abstract String featureId();

    @JsonProperty("feature_name")
    public abstract String featureName();

    /**
     * A primitive double, so a reply without data cannot build an instance; all three properties
     * are required.
     */
    @JsonProperty("data")
    public abstract double data();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        /**
         * Jackson calls this to get the builder, then calls the setters by key.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_FeatureData.Builder();
        }

        @JsonProperty("feature_id")
        public abstract Builder featureId(String featureId);

        @JsonProperty("feature_name")
        public abstract Builder featureName(String featureName);

        @JsonProperty("data")
        public abstract Builder data(double data);

        public abstract FeatureData build();
    }
}
