/*
 * Immutable AutoValue model of one anomaly result document: the detector and model that produced
 * it, its scores, the execution and data time windows, and sets of entity values and feature data.
 * Jackson reads it through the builder created by the @JsonCreator factory and finished with
 * build(), skipping unknown keys. Only task_id and approx_anomaly_start_time may be absent; every
 * other property, including the primitive numbers, must appear in the JSON or build() fails.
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

    @JsonProperty("detector_id")
    public abstract String detectorId();
    /**
     * For the primitive confidence, schema_version, anomaly_score and anomaly_grade, a missing key
     * leaves the property unset and build() fails, while an explicit JSON null is, under Jackson's
     * default settings, read as 0 and accepted.
     */
    @JsonProperty("confidence")
    public abstract double confidence();
    @Nullable
    @JsonProperty("task_id")
    public abstract String taskId();
    @JsonProperty("model_id")
    public abstract String modelId();
    @JsonProperty("schema_version")
    public abstract int schemaVersion();
    @JsonProperty("anomaly_score")
    public abstract double anomalyScore();
    /**
     * Joda DateTime values need Joda support registered on the ObjectMapper, such as the Jackson
     * Joda datatype module; without it these time fields cannot be read.
     */
    @JsonProperty("execution_start_time")
    public abstract DateTime executionStartTime();
    @JsonProperty("execution_end_time")
    public abstract DateTime executionEndTime();
    @JsonProperty("data_start_time")
    public abstract DateTime dataStartTime();
    @JsonProperty("data_end_time")
    public abstract DateTime dataEndTime();
    @Nullable
    @JsonProperty("approx_anomaly_start_time")
    public abstract DateTime approximateAnomalyStartTime();
    @JsonProperty("anomaly_grade")
    public abstract double anomalyGrade();
    /**
     * Set semantics: entity or feature data entries that compare equal collapse into one.
     */
    @JsonProperty("entity")
    public abstract Set<Entity> entity();
    @JsonProperty("feature_data")
    public abstract Set<FeatureData> featureData();

    public static Builder builder() {
        return Builder.builder();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {
        @JsonProperty("detector_id")
        public abstract Builder detectorId(String detectorId);
        @JsonProperty("confidence")
        public abstract Builder confidence(double confidence);
        @Nullable
        @JsonProperty("task_id")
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
        @JsonProperty("approx_anomaly_start_time")
        public abstract Builder approximateAnomalyStartTime(DateTime approximateAnomalyStartTime);
        @JsonProperty("anomaly_grade")
        public abstract Builder anomalyGrade(double anomalyGrade);
        @JsonProperty("entity")
        public abstract Builder entity(Set<Entity> entity);
        @JsonProperty("feature_data")
        public abstract Builder featureData(Set<FeatureData> featureData);

        public abstract AnomalySource build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_AnomalySource.Builder();
        }
    }

    /**
     * Entity's builder has no ignoreUnknown setting, so an extra key inside an entity fails
     * reading unless the mapper itself is configured to ignore unknown properties.
     */
    @JsonDeserialize(builder = Entity.Builder.class)
    @AutoValue
    public abstract static class Entity {
        @JsonProperty("name")
        public abstract String name();
        /**
         * Declared as Object, so Jackson stores the value in its natural type, such as a String, a
         * number, a Boolean, a Map or a List, depending on the JSON.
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
            /**
             * Both name and value are required; an entity lacking either one fails to build.
             */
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
