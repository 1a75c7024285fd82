/*
 * Holds one feature setting as an immutable triple of feature name, source field name and
 * operation. Jackson builds it from JSON through the AutoValue builder, matching the three key
 * constants and skipping unknown keys.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@JsonIgnoreProperties
@JsonDeserialize(builder = FeatureField.Builder.class)
@AutoValue
abstract public class FeatureField {

    public static final String FIELD_FIELD_NAME = "field_name";

    public static final String FIELD_FEATURE_NAME = "feature_name";

    public static final String FIELD_OPERATION = "operation";


    @JsonProperty(FIELD_FEATURE_NAME)
    public abstract String featureName();


    @JsonProperty(FIELD_FIELD_NAME)
    public abstract String fieldName();

    @JsonProperty(FIELD_OPERATION)
    public abstract String operation();

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Jackson calls this no-argument factory for an empty builder, then applies each JSON key
         * through the annotated setters.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_FeatureField.Builder();
        }

        @JsonProperty(FIELD_FEATURE_NAME)
        public abstract Builder featureName(final String featureName);

        @JsonProperty(FIELD_FIELD_NAME)
        public abstract Builder fieldName(final String fieldName);

        @JsonProperty(FIELD_OPERATION)
        public abstract Builder operation(final String operation);

        /**
         * The generated build throws IllegalStateException if any property was never set, so JSON
         * input needs all three keys.
         */
        public abstract FeatureField build();
    }

}
