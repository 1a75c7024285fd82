/*
 * Immutable AutoValue model of an anomaly detector definition that Jackson reads and writes as
 * JSON, with nested Feature and Aggregation value types. Reading goes through each type's builder:
 * Jackson gets one from the @JsonCreator factory, calls the setters matched to JSON keys by their
 * @JsonProperty names, then calls build(). Unknown keys are skipped at both class and builder
 * level, so extra fields in a stored document do not break parsing. Properties without @Nullable
 * are required, and build() throws when one was never set. Aggregation bypasses the bean mapping
 * and is converted by its own serializer and deserializer.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.anomaly.serialize.AggregationDeserializer;
import org.zennoren.plugins.securityapp.anomaly.serialize.AggregationSerializer;

/**
 * Points Jackson at the builder instead of a constructor, because the generated value class is
 * immutable and has no setters.
 */
@JsonDeserialize(builder = AnomalyDetector.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@AutoValue
public abstract class AnomalyDetector {

    /**
     * NON_EMPTY omits _id on output when it is null or the empty string, a stricter rule than the
     * NON_NULL used on the other optional fields.
     */
    @JsonProperty("_id")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public abstract String id();
    /**
     * index and type have no inclusion rule, so when null they are still written out as explicit
     * JSON nulls.
     */
    @JsonProperty("_index")
    @Nullable
    public abstract String index();
    @JsonProperty("_type")
    @Nullable
    public abstract String type();
    @JsonProperty("_version")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Integer version();
    @JsonProperty("_seq_no")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Integer sequenceNumber();
    @JsonProperty("_primary_term")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Integer primaryTerm();
    @JsonProperty("_score")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Double score();

    @JsonProperty("name")
    public abstract String name();
    @JsonProperty("description")
    public abstract String description();
    @JsonProperty("time_field")
    public abstract String timeField();
    @JsonProperty("indices")
    public abstract List<String> indices();
    @JsonProperty("shingle_size")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Integer shingleSize();
    @JsonProperty("schema_version")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Integer schemaVersion();
    /**
     * Required like the fields above despite the NON_NULL rule: a detector with no features must
     * still carry an empty list, or build() rejects it.
     */
    @JsonProperty("feature_attributes")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract List<Feature> featureAttributes();
    @Nullable
    @JsonProperty("filter_query")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract OpenSearchQuery filterQuery();
    @JsonProperty("detection_interval")
    public abstract DetectorPeriod detectionInterval();
    @JsonProperty("window_delay")
    public abstract DetectorPeriod windowDelay();
    @JsonProperty("last_update_time")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    public abstract Long lastUpdateTime();
    @JsonProperty("category_field")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    public abstract List<String> categoryField();
    @JsonProperty("detector_type")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    public abstract String detectorType();

    public static Builder builder() {
        return Builder.builder();
    }

    /**
     * The builder, not the outer class, is what Jackson instantiates while reading, so it needs
     * its own ignoreUnknown setting.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("_id")
        public abstract Builder id(String id);
        @JsonProperty("_index")
        public abstract Builder index(String index);
        @JsonProperty("_type")
        public abstract Builder type(String type);
        @JsonProperty("_version")
        public abstract Builder version(Integer version);
        @JsonProperty("_seq_no")
        public abstract Builder sequenceNumber(Integer sequenceNumber);
        @JsonProperty("_primary_term")
        public abstract Builder primaryTerm(Integer primaryTerm);
        @JsonProperty("_score")
        public abstract Builder score(Double score);

        @JsonProperty("name")
        public abstract Builder name(String name);
        @JsonProperty("description")
        public abstract Builder description(String description);
        @JsonProperty("time_field")
        public abstract Builder timeField(String timeField);
        @JsonProperty("indices")
        public abstract Builder indices(List<String> indices);
        @JsonProperty("shingle_size")
        public abstract Builder shingleSize(Integer shingleSize);
        @JsonProperty("schema_version")
        public abstract Builder schemaVersion(Integer schemaVersion);
        @JsonProperty("feature_attributes")
        public abstract Builder featureAttributes(List<Feature> featureAttributes);
        @JsonProperty("filter_query")
        public abstract Builder filterQuery(OpenSearchQuery filterQuery);
        @JsonProperty("detection_interval")
        public abstract Builder detectionInterval(DetectorPeriod detectionInterval);
        @JsonProperty("window_delay")
        public abstract Builder windowDelay(DetectorPeriod windowDelay);
        @JsonProperty("last_update_time")
        public abstract Builder lastUpdateTime(Long lastUpdateTime);
        @JsonProperty("category_field")
        public abstract Builder categoryField(List<String> categoryField);
        @JsonProperty("detector_type")
        public abstract Builder detectorType(String detectorType);

        /**
         * Jackson calls this as the builder's default finishing method; it checks that every
         * required property was set before returning the value.
         */
        public abstract AnomalyDetector build();

        /**
         * Factory Jackson uses to obtain a builder instance, since the abstract Builder cannot be
         * instantiated directly.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_AnomalyDetector.Builder();
        }
    }

    /**
     * One feature of the detector, read through its own builder the same way as the outer type.
     */
    @JsonDeserialize(builder = Feature.Builder.class)
    @AutoValue
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Feature {

        @Nullable
        @JsonProperty("feature_id")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public abstract String featureId();
        @JsonProperty("feature_name")
        public abstract String featureName();
        /**
         * Primitive boolean, so feature_enabled must be present in the JSON: if the key is missing
         * the setter is never called, AutoValue treats the property as unset and build() fails.
         */
        @JsonProperty("feature_enabled")
        public abstract boolean enabled();
        @JsonProperty("aggregation_query")
        public abstract Aggregation aggregation();

        public static Builder builder() {
            return Builder.builder();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            @JsonProperty("feature_id")
            public abstract Builder featureId(String featureId);
            @JsonProperty("feature_name")
            public abstract Builder featureName(String featureName);
            @JsonProperty("feature_enabled")
            public abstract Builder enabled(boolean enabled);
            /**
             * Receives the value already produced by Aggregation's custom deserializer.
             */
            @JsonProperty("aggregation_query")
            public abstract Builder aggregation(Aggregation aggregation);

            public abstract Feature build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_AnomalyDetector_Feature.Builder();
            }
        }
    }

    @JsonSerialize(using = AggregationSerializer.class)
    @JsonDeserialize(using = AggregationDeserializer.class)
    @AutoValue
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Aggregation {

        /**
         * All three properties are required; a builder missing name, method or field fails in
         * build().
         */
        @JsonProperty("name")
        public abstract String name();
        @JsonProperty("method")
        public abstract String method();
        @JsonProperty("field")
        public abstract String field();

        public static Builder builder() {
            return Builder.builder();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            @JsonProperty("name")
            public abstract Builder name(String name);
            @JsonProperty("method")
            public abstract Builder method(String method);
            @JsonProperty("field")
            public abstract Builder field(String field);

            public abstract Aggregation build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_AnomalyDetector_Aggregation.Builder();
            }
        }
    }
}
