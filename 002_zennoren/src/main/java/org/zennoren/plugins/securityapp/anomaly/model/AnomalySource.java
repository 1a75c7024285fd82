/*
 * Immutable value describing one anomaly result, bound to JSON by Jackson in both directions.
 * Reading goes through the nested Builder. Jackson calls the @JsonCreator factory
 * Builder.builder() for a fresh instance and feeds each snake_case key to the setter with the same
 * @JsonProperty name. It then calls build(), where AutoValue_AnomalySource rejects missing
 * required values. Writing uses the annotated accessors, so reading and writing share the key
 * constants below. Entity follows the same builder pattern for the name/value pairs held in the
 * entity set.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AnomalySource.Builder.class)
@AutoValue
public abstract class AnomalySource {
    /**
     * These strings are the wire keys, and each one is used by both an accessor and its builder
     * setter. Renaming one changes what is read and what is written at once.
     */
    public static final String DETECTOR_ID = "detector_id";
    public static final String CONFIDENCE = "confidence";
    public static final String TASK_ID = "task_id";
    public static final String MODEL_ID = "model_id";
    public static final String SCHEMA_VERSION = "schema_version";
    public static final String ANOMALY_SCORE = "anomaly_score";
    public static final String EXECUTION_START_TIME = "execution_start_time";
    public static final String EXECUTION_END_TIME = "execution_end_time";
    public static final String DATA_START_TIME = "data_start_time";
    public static final String DATA_END_TIME = "data_end_time";
    public static final String APPROX_ANOMALY_START_TIME = "approx_anomaly_start_time";
    public static final String ANOMALY_GRADE = "anomaly_grade";
    public static final String ENTITY = "entity";
    public static final String FEATURE_DATA = "feature_data";

    @JsonProperty(DETECTOR_ID)
    public abstract String detectorId();
    @JsonProperty(CONFIDENCE)
    public abstract double confidence();
    /**
     * Marked nullable, so a record without task_id still builds; the references not marked
     * nullable must all be present or build() throws.
     */
    @Nullable
    @JsonProperty(TASK_ID)
    public abstract String taskId();
    @JsonProperty(MODEL_ID)
    public abstract String modelId();
    @JsonProperty(SCHEMA_VERSION)
    public abstract int schemaVersion();
    @JsonProperty(ANOMALY_SCORE)
    public abstract double anomalyScore();
    @JsonProperty(EXECUTION_START_TIME)
    public abstract DateTime executionStartTime();
    @JsonProperty(EXECUTION_END_TIME)
    public abstract DateTime executionEndTime();
    @JsonProperty(DATA_START_TIME)
    public abstract DateTime dataStartTime();
    @JsonProperty(DATA_END_TIME)
    public abstract DateTime dataEndTime();
    /**
     * Nullable like taskId, so an absent or null approx_anomaly_start_time leaves it null.
     */
    @JsonProperty(APPROX_ANOMALY_START_TIME)
    @Nullable
    public abstract DateTime approximateAnomalyStartTime();
    @JsonProperty(ANOMALY_GRADE)
    public abstract double anomalyGrade();
    /**
     * Both sets are required: the builder throws NullPointerException when given null, and build()
     * fails if a set was never given. An empty set is the way to express no entities or no feature
     * data.
     */
    @JsonProperty(ENTITY)
    public abstract Set<Entity> entity();
    @JsonProperty(FEATURE_DATA)
    public abstract Set<FeatureData> featureData();

    public static Builder builder() {
        return AnomalySource.Builder.builder();
    }

    /**
     * A single name/value pair. It carries no ignoreUnknown annotation, so whether extra keys
     * inside an entity object fail depends on the ObjectMapper settings.
     */
    @JsonDeserialize(builder = AnomalySource.Entity.Builder.class)
    @AutoValue
    public abstract static class Entity {
        @JsonProperty("name")
        public abstract String name();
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

            public abstract AnomalySource.Entity build();

            /**
             * Serves as the Jackson creator, so each entity object in the input gets its own new
             * builder.
             */
            @JsonCreator
            public static Builder builder() {
                return new AutoValue_AnomalySource_Entity.Builder();
            }
        }
    }

    /**
     * Also ignores unknown keys, since the builder is the object Jackson actually populates while
     * reading.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(DETECTOR_ID)
        public abstract Builder detectorId(String detectorId);
        @JsonProperty(CONFIDENCE)
        public abstract Builder confidence(double confidence);
        @JsonProperty(TASK_ID)
        public abstract Builder taskId(String taskId);
        @JsonProperty(MODEL_ID)
        public abstract Builder modelId(String modelId);
        @JsonProperty(SCHEMA_VERSION)
        public abstract Builder schemaVersion(int schemaVersion);
        @JsonProperty(ANOMALY_SCORE)
        public abstract Builder anomalyScore(double anomalyScore);
        @JsonProperty(EXECUTION_START_TIME)
        public abstract Builder executionStartTime(DateTime executionStartTime);
        @JsonProperty(EXECUTION_END_TIME)
        public abstract Builder executionEndTime(DateTime executionEndTime);
        @JsonProperty(DATA_START_TIME)
        public abstract Builder dataStartTime(DateTime dataStartTime);
        @JsonProperty(DATA_END_TIME)
        public abstract Builder dataEndTime(DateTime dataEndTime);
        @JsonProperty(APPROX_ANOMALY_START_TIME)
        public abstract Builder approximateAnomalyStartTime(DateTime approximateAnomalyStartTime);
        @JsonProperty(ANOMALY_GRADE)
        public abstract Builder anomalyGrade(double anomalyGrade);
        @JsonProperty(ENTITY)
        public abstract Builder entity(Set<Entity> entity);
        @JsonProperty(FEATURE_DATA)
        public abstract Builder featureData(Set<FeatureData> featureData);

        /**
         * Validates the required properties before any value exists; a missing one ends in
         * IllegalStateException.
         */
        public abstract AnomalySource build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_AnomalySource.Builder();
        }
    }
}
