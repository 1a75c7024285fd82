/*
 * Immutable value type for one anomaly result read from JSON with Jackson. Jackson does not call a
 * constructor: it creates the nested Builder through its @JsonCreator factory, calls one setter
 * for each snake_case key it finds, then calls build(). Unknown top-level keys are skipped, and
 * task_id is the only property that may be left out. Each entry of the entity set is read the same
 * way through Entity's own builder and becomes a name/value pair.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Unknown keys in the payload are dropped instead of failing the read, so extra fields sent by the
 * producer do not break deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@AutoValue
@JsonDeserialize(builder = AnomalySource.Builder.class)
public abstract class AnomalySource {
    @JsonProperty("detector_id")
    public abstract String detectorId();

    @JsonProperty("confidence")
    public abstract double confidence();

    /**
     * The only property marked nullable: if it is absent or null, build() still succeeds and the
     * getter returns null.
     */
    @JsonProperty("task_id")
    @Nullable
    public abstract String taskId();

    @JsonProperty("model_id")
    public abstract String modelId();

    @JsonProperty("schema_version")
    public abstract int schemaVersion();

    @JsonProperty("anomaly_score")
    public abstract double anomalyScore();

    @JsonProperty("execution_start_time")
    public abstract DateTime executionStartTime();

    @JsonProperty("execution_end_time")
    public abstract DateTime executionEndTime();

    @JsonProperty("data_start_time")
    public abstract DateTime dataStartTime();

    @JsonProperty("data_end_time")
    public abstract DateTime dataEndTime();

    /**
     * Kept as a raw JSON tree, so any feature layout is accepted without a schema.
     */
    @JsonProperty("feature_data")
    public abstract JsonNode featureData();

    @JsonProperty("anomaly_grade")
    public abstract double anomalyGrade();

    /**
     * Entries that are equal by name and value collapse into one element.
     */
    @JsonProperty("entity")
    public abstract Set<Entity> entity();

    /**
     * Delegates to Builder.builder(), so code and Jackson both get builders from the same factory.
     */
    public static Builder builder() {
        return Builder.builder();
    }

    /**
     * Also ignores unknown keys, because Jackson feeds JSON keys straight to this builder's
     * setters.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("detector_id")
        public abstract Builder detectorId(String detectorId);

        @JsonProperty("confidence")
        public abstract Builder confidence(double confidence);

        @JsonProperty("task_id")
        @Nullable
        public abstract Builder taskId(String taskId);

        @JsonProperty("model_id")
        public abstract Builder modelId(String modelId);

        @JsonProperty("schema_version")
        public abstract Builder schemaVersion(int schemaVersion);

        @JsonProperty("anomaly_score")
        public abstract Builder anomalyScore(double anomalyScore);

        @JsonProperty("execution_start_time")
        public abstract Builder executionStartTime(DateTime executionStartTime);

        @JsonProperty("execution_end_time")
        public abstract Builder executionEndTime(DateTime executionEndTime);

        @JsonProperty("data_start_time")
        public abstract Builder dataStartTime(DateTime dataStartTime);

        @JsonProperty("data_end_time")
        public abstract Builder dataEndTime(DateTime dataEndTime);

        @JsonProperty("feature_data")
        public abstract Builder featureData(JsonNode featureData);

        @JsonProperty("anomaly_grade")
        public abstract Builder anomalyGrade(double anomalyGrade);

        @JsonProperty("entity")
        public abstract Builder entity(Set<Entity> entity);

        public abstract AnomalySource build();

        /**
         * Gives Jackson a way to create the abstract builder: the factory returns the concrete
         * implementation.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_AnomalySource.Builder();
        }
    }

    /**
     * Unlike the enclosing type, this has no ignoreUnknown annotation, so Jackson's default
     * handling of unknown keys applies inside entity entries.
     */
    @JsonDeserialize(builder = AnomalySource.Entity.Builder.class)
    @AutoValue
    public abstract static class Entity {
        @JsonProperty("name")
        public abstract String name();

        /**
         * Typed as Object, so Jackson binds whatever JSON value appears, such as a string, number,
         * list or map.
         */
        @JsonProperty("value")
        public abstract Object value();

        public static Builder builder() {
            return Builder.builder();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("name")
            public abstract Builder name(String name);

            @JsonProperty("value")
            public abstract Builder value(Object value);

            public abstract Entity build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_AnomalySource_Entity.Builder();
            }
        }
    }
}
