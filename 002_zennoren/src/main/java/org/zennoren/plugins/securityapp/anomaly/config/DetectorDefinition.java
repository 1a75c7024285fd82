/*
 * Immutable description of an anomaly detector as received in JSON, with AutoValue generating the
 * implementation and its builder. Jackson deserializes through the Builder, mapping snake_case
 * keys via the FIELD_ constants and ignoring unknown keys on both the value and the builder. The
 * builder factory presets the event-definition flag to false and its id to null, so input may
 * leave them out. Every other property that is not @Nullable, primitives included, must be set or
 * build() fails with IllegalStateException.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = DetectorDefinition.Builder.class)
@AutoValue
public abstract class DetectorDefinition {
    /**
     * The constant's value is the JSON key read into name().
     */
    public static final String FIELD_ID = "name";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_REMEDIATION_STEPS = "remediation_steps";
    public static final String FIELD_TIME_FIELD = "time_field";
    public static final String FIELD_INDICES = "indices";
    public static final String FIELD_FEATURE_FIELDS = "feature_fields";
    public static final String FIELD_CATEGORY_FIELD = "category_field";
    public static final String FIELD_DETECTOR_INTERVAL_MINUTES = "detector_interval_minutes";
    public static final String FIELD_WINDOW_DELAY_MINUTES = "window_delay_minutes";
    public static final String FIELD_SHINGLE_SIZE = "shingle_size";
    public static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";
    public static final String FIELD_EVENT_DEFINITION_ENABLED = "event_definition_enabled";

    @JsonProperty(FIELD_ID)
    public abstract String name();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @Nullable
    @JsonProperty(FIELD_REMEDIATION_STEPS)
    public abstract String remediationSteps();

    @JsonProperty(FIELD_TIME_FIELD)
    public abstract String timeField();

    @JsonProperty(FIELD_INDICES)
    public abstract List<String> indices();

    @JsonProperty(FIELD_FEATURE_FIELDS)
    public abstract List<FeatureField> featureFields();

    /**
     * Holds a list of field names even though the property name is singular.
     */
    @JsonProperty(FIELD_CATEGORY_FIELD)
    public abstract List<String> categoryField();

    @JsonProperty(FIELD_DETECTOR_INTERVAL_MINUTES)
    public abstract int detectorIntervalMinutes();

    @JsonProperty(FIELD_WINDOW_DELAY_MINUTES)
    public abstract int windowDelayMinutes();

    @JsonProperty(FIELD_SHINGLE_SIZE)
    public abstract int shingleSize();

    /**
     * Defaults to null through the builder factory; kept as a plain string here.
     */
    @Nullable
    @JsonProperty(FIELD_EVENT_DEFINITION_ID)
    public abstract String eventDefinitionId();

    /**
     * Defaults to false, so JSON without this key yields a disabled event definition.
     */
    @JsonProperty(FIELD_EVENT_DEFINITION_ENABLED)
    public abstract boolean eventDefinitionEnabled();

    /**
     * Delegates to the annotated factory so builders made in code get the same defaults as
     * deserialized ones.
     */
    public static Builder builder() {
        return Builder.builder();
    }

    /**
     * The builder repeats the property annotations because Jackson calls these setters during
     * deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_ID)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_REMEDIATION_STEPS)
        public abstract Builder remediationSteps(String remediationSteps);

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

        @JsonProperty(FIELD_EVENT_DEFINITION_ID)
        public abstract Builder eventDefinitionId(String eventDefinitionId);

        @JsonProperty(FIELD_EVENT_DEFINITION_ENABLED)
        public abstract Builder eventDefinitionEnabled(boolean eventDefinitionEnabled);

        /**
         * Fails when a required property was never set, and returns the finished immutable value
         * otherwise.
         */
        public abstract DetectorDefinition build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DetectorDefinition.Builder()
                    .eventDefinitionEnabled(false)
                    .eventDefinitionId(null);
        }
    }
}
