/*
 * Holds a detector's profile as read from JSON: a required state string plus optional error text,
 * per-model details, sizes, entity counts, task data and initialization progress. Jackson builds
 * each instance through the nested AutoValue builder. It gets an empty builder from the
 * @JsonCreator factory, calls the setter that matches each JSON key, then calls build(). Keys with
 * no matching setter are skipped because of ignoreUnknown. Model and InitProgress are read the
 * same way for entries of the "models" array and for the "init_progress" object. Nullable fields
 * marked NON_NULL are left out when serialized, while a null init_progress is written as null.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = DetectorProfile.Builder.class)
public abstract class DetectorProfile {

    @JsonProperty("state")
    public abstract String state();

    @Nullable
    @JsonProperty("error")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract String error();

    @Nullable
    @JsonProperty("models")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract List<Model> models();

    @Nullable
    @JsonProperty("shingle_size")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Integer singleSize();

    @Nullable
    @JsonProperty("coordinating_node")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract String coordinatingNode();

    @Nullable
    @JsonProperty("total_size_in_bytes")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Long totalSizeInBytes();

    @Nullable
    @JsonProperty("total_entities")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Integer totalEntities();

    @Nullable
    @JsonProperty("active_entities")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Integer activeEntities();

    /**
     * Declared as a plain Object, so Jackson fills it with whatever untyped structure the JSON
     * holds (maps, lists, strings or numbers) and nothing checks its shape.
     */
    @Nullable
    @JsonProperty("ad_task")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Object adTask();

    @Nullable
    @JsonProperty("model_count")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Integer modelCount();

    /**
     * Unlike the other optional fields, this one has no NON_NULL rule, so a missing value is
     * written out as an explicit null when the profile is serialized.
     */
    @Nullable
    @JsonProperty("init_progress")
    public abstract InitProgress initProgress();

    /**
     * Returns a string that is never null: with no init progress it returns an empty string,
     * otherwise the required percentage text unchanged, so a percentage received as "40%" is
     * returned as "40%".
     */
    public String initProgressPercent(){
        InitProgress ip = initProgress();
        if(ip == null){
            return "";
        }
        return ip.percentage();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty("state")
        public abstract Builder state(String state);

        @JsonProperty("error")
        public abstract Builder error(String error);

        @JsonProperty("models")
        public abstract Builder models(List<Model> models);

        @JsonProperty("shingle_size")
        public abstract Builder singleSize(Integer singleSize);

        @JsonProperty("coordinating_node")
        public abstract Builder coordinatingNode(String coordinatingNode);

        @JsonProperty("total_size_in_bytes")
        public abstract Builder totalSizeInBytes(Long totalSizeInBytes);

        @JsonProperty("init_progress")
        public abstract Builder initProgress(InitProgress initProgress);

        @JsonProperty("total_entities")
        public abstract Builder totalEntities(Integer  totalEntities);

        @JsonProperty("active_entities")
        public abstract Builder activeEntities(Integer  activeEntities);

        @JsonProperty("ad_task")
        public abstract Builder adTask(Object adTask);

        @JsonProperty("model_count")
        public abstract Builder modelCount(Integer modelCount);

        public abstract DetectorProfile build();

        /**
         * Jackson calls this factory to start reading each profile object. Each call returns a
         * fresh empty builder, so separate JSON objects never share builder state.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DetectorProfile.Builder();
        }
    }

    /**
     * One entry of the "models" array. Model id, size in bytes and node id are required, so an
     * entry missing any of them makes build() fail and aborts reading the whole profile, while
     * entity may be absent.
     */
    @AutoValue
    @JsonDeserialize(builder = Model.Builder.class)
    public static abstract class Model {

        @JsonProperty("model_id")
        public abstract String modelId();

        @JsonProperty("model_size_in_bytes")
        public abstract Long modelSizeInBytes();

        @JsonProperty("node_id")
        public abstract String nodeId();

        /**
         * Each list element is an untyped map, so its keys and value types are exactly whatever
         * the JSON supplies.
         */
        @JsonProperty("entity")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable
        public abstract List<Map<String, Object>> entity();


        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {
            @JsonProperty("model_id")
            public abstract Builder modelId(String modelId);

            @JsonProperty("model_size_in_bytes")
            public abstract Builder modelSizeInBytes(Long modelSizeInBytes);

            @JsonProperty("node_id")
            public abstract Builder nodeId(String nodeId);

            @JsonProperty("entity")
            public abstract Builder entity(List<Map<String, Object>> entity);

            public abstract Model build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_DetectorProfile_Model.Builder();
            }
        }
    }

    /**
     * Progress of detector initialization. Percentage is required and kept as text. The
     * minutes-left and needed-shingles counts may be absent, and when null they are omitted on
     * output.
     */
    @AutoValue
    @JsonDeserialize(builder = InitProgress.Builder.class)
    public static abstract class InitProgress {

        @JsonProperty("percentage")
        public abstract String percentage();

        @Nullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonProperty("estimated_minutes_left")
        public abstract Integer estimatedMinutesLeft();

        @Nullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonProperty("needed_shingles")
        public abstract Integer neededShingles();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {
            @JsonProperty("percentage")
            public abstract Builder percentage(String percentage);

            @JsonProperty("estimated_minutes_left")
            public abstract Builder estimatedMinutesLeft(Integer estimatedMinutesLeft);

            @JsonProperty("needed_shingles")
            public abstract Builder neededShingles(Integer neededShingles);

            public abstract InitProgress build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_DetectorProfile_InitProgress.Builder();
            }
        }
    }
}
