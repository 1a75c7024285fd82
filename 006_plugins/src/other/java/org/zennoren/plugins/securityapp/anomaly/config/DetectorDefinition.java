/*
 * Describes an anomaly detector as an immutable value read from and written to JSON: its name,
 * title, description, time field, indices, feature fields, category fields and three integer
 * settings. Jackson builds it through Builder, starting from the static builder() and calling each
 * setter by its JSON key before build(). DetectorConfigService also uses the key constants as
 * MongoDB field names when it indexes and updates stored configurations.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * Unknown JSON keys are skipped instead of causing a deserialization error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = DetectorDefinition.Builder.class)
@AutoValue
public abstract class DetectorDefinition {
    /**
     * Although the constant is called FIELD_ID, its key is "name". DetectorConfigService uses it
     * both for the unique index and to write the name.
     */
    public static final String FIELD_ID = "name";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_TIME_FIELD = "time_field";
    public static final String FIELD_INDICES = "indices";
    public static final String FIELD_FEATURE_FIELDS = "feature_fields";
    public static final String FIELD_CATEGORY_FIELD = "category_field";
    public static final String FIELD_DETECTOR_INTERVAL_MINUTES = "detector_interval_minutes";
    public static final String FIELD_WINDOW_DELAY_MINUTES = "window_delay_minutes";
    public static final String FIELD_SHINGLE_SIZE = "shingle_size";

    @JsonProperty(FIELD_ID)
    public abstract String name();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_TIME_FIELD)
    public abstract String timeField();

    @JsonProperty(FIELD_INDICES)
    public abstract List<String> indices();

    @JsonProperty(FIELD_FEATURE_FIELDS)
    public abstract List<FeatureField> featureFields();

    @JsonProperty(FIELD_CATEGORY_FIELD)
    public abstract List<String> categoryField();

    @JsonProperty(FIELD_DETECTOR_INTERVAL_MINUTES)
    public abstract int detectorIntervalMinutes();

    @JsonProperty(FIELD_WINDOW_DELAY_MINUTES)
    public abstract int windowDelayMinutes();

    @JsonProperty(FIELD_SHINGLE_SIZE)
    public abstract int shingleSize();

    public static Builder builder() {
        return Builder.builder();
    }

    /**
     * Repeats ignoreUnknown because Jackson matches JSON keys against the builder's setters during
     * deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(FIELD_ID)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String name);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_TIME_FIELD)
        public abstract Builder timeField(String timeField);

        @JsonProperty(FIELD_INDICES)
        public abstract Builder indices(List<String> indices);

        @JsonProperty(FIELD_FEATURE_FIELDS)
        public abstract Builder featureFields(List<FeatureField> featureFields);

        @JsonProperty(FIELD_CATEGORY_FIELD)
        public abstract Builder categoryField(List<String> categoryField);

        @JsonProperty(FIELD_DETECTOR_INTERVAL_MINUTES)
        public abstract Builder detectorIntervalMinutes(int detectorIntervalMinutes);

        @JsonProperty(FIELD_WINDOW_DELAY_MINUTES)
        public abstract Builder windowDelayMinutes(int windowDelayMinutes);

        @JsonProperty(FIELD_SHINGLE_SIZE)
        public abstract Builder shingleSize(int shingleSize);

        public abstract DetectorDefinition build();

        /**
         * Sets no defaults, so every required field must appear in the JSON or be set by the
         * caller; otherwise build() throws IllegalStateException naming each missing property.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DetectorDefinition.Builder();
        }
    }
}
