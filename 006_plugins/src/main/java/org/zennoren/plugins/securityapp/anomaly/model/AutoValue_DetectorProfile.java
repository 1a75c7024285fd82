/*
 * Immutable value for a detector profile reply in which only state is required and the ten other
 * fields may be null. The nested Builder rejects a null state at the setter, and build() fails if
 * state was never set. Every other setter stores whatever it gets, including null. Most nullable
 * accessors carry Jackson NON_NULL inclusion, so absent values are left out of written JSON.
 * equals and hashCode treat null as a value of its own that matches only null.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_DetectorProfile extends DetectorProfile {

    private final String state;
    private final String error;
    /**
     * Holds the list reference passed to the builder, so later changes to that list show through
     * this object and alter its equals and hashCode results.
     */
    private final List<DetectorProfile.Model> models;
    private final Integer singleSize;
    private final String coordinatingNode;
    private final Long totalSizeInBytes;
    private final Integer totalEntities;
    private final Integer activeEntities;
    /**
     * Typed as Object, so equality and hashing depend on whatever equals and hashCode the runtime
     * value defines.
     */
    private final Object adTask;
    private final Integer modelCount;
    private final DetectorProfile.InitProgress initProgress;

    /**
     * Private and called only from Builder.build(), which checks that state is non-null; the other
     * ten arguments may be null.
     */
    private AutoValue_DetectorProfile(
            String state,
            @Nullable String error,
            @Nullable List<DetectorProfile.Model> models,
            @Nullable Integer singleSize,
            @Nullable String coordinatingNode,
            @Nullable Long totalSizeInBytes,
            @Nullable Integer totalEntities,
            @Nullable Integer activeEntities,
            @Nullable Object adTask,
            @Nullable Integer modelCount,
            @Nullable DetectorProfile.InitProgress initProgress) {
        this.state = state;
        this.error = error;
        this.models = models;
        this.singleSize = singleSize;
        this.coordinatingNode = coordinatingNode;
        this.totalSizeInBytes = totalSizeInBytes;
        this.totalEntities = totalEntities;
        this.activeEntities = activeEntities;
        this.adTask = adTask;
        this.modelCount = modelCount;
        this.initProgress = initProgress;
    }

    @JsonProperty("state")
    @Override
    public String state() {
        return state;
    }

    /**
     * NON_NULL makes Jackson omit the "error" key when the value is null instead of writing
     * "error": null; the same holds for each accessor below marked this way.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("error")
    @Nullable
    @Override
    public String error() {
        return error;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("models")
    @Nullable
    @Override
    public List<DetectorProfile.Model> models() {
        return models;
    }

    /**
     * Read and written under the JSON key "shingle_size".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("shingle_size")
    @Nullable
    @Override
    public Integer singleSize() {
        return singleSize;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("coordinating_node")
    @Nullable
    @Override
    public String coordinatingNode() {
        return coordinatingNode;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("total_size_in_bytes")
    @Nullable
    @Override
    public Long totalSizeInBytes() {
        return totalSizeInBytes;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("total_entities")
    @Nullable
    @Override
    public Integer totalEntities() {
        return totalEntities;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("active_entities")
    @Nullable
    @Override
    public Integer activeEntities() {
        return activeEntities;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("ad_task")
    @Nullable
    @Override
    public Object adTask() {
        return adTask;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("model_count")
    @Nullable
    @Override
    public Integer modelCount() {
        return modelCount;
    }

    /**
     * Unlike the accessors above, this one has no NON_NULL inclusion, so whether a null
     * initProgress is written follows the mapper's own settings.
     */
    @JsonProperty("init_progress")
    @Nullable
    @Override
    public DetectorProfile.InitProgress initProgress() {
        return initProgress;
    }

    @Override
    public String toString() {
        // Null fields print as the word null, e.g. "error=null", so the output always lists all
        // eleven fields.
        return "DetectorProfile{"
                + "state=" + state + ", "
                + "error=" + error + ", "
                + "models=" + models + ", "
                + "singleSize=" + singleSize + ", "
                + "coordinatingNode=" + coordinatingNode + ", "
                + "totalSizeInBytes=" + totalSizeInBytes + ", "
                + "totalEntities=" + totalEntities + ", "
                + "activeEntities=" + activeEntities + ", "
                + "adTask=" + adTask + ", "
                + "modelCount=" + modelCount + ", "
                + "initProgress=" + initProgress
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof DetectorProfile) {
            DetectorProfile that = (DetectorProfile) o;
            // state is compared directly because build() guarantees it is non-null. Each other
            // field uses a null-aware test, so two nulls match but null against a value does not.
            // The other object is read through its accessors, so any DetectorProfile
            // implementation can compare equal.
            return this.state.equals(that.state())
                    && (this.error == null ? that.error() == null : this.error.equals(that.error()))
                    && (this.models == null ? that.models() == null : this.models.equals(that.models()))
                    && (this.singleSize == null ? that.singleSize() == null : this.singleSize.equals(that.singleSize()))
                    && (this.coordinatingNode == null ? that.coordinatingNode() == null : this.coordinatingNode.equals(that.coordinatingNode()))
                    && (this.totalSizeInBytes == null ? that.totalSizeInBytes() == null : this.totalSizeInBytes.equals(that.totalSizeInBytes()))
                    && (this.totalEntities == null ? that.totalEntities() == null : this.totalEntities.equals(that.totalEntities()))
                    && (this.activeEntities == null ? that.activeEntities() == null : this.activeEntities.equals(that.activeEntities()))
                    && (this.adTask == null ? that.adTask() == null : this.adTask.equals(that.adTask()))
                    && (this.modelCount == null ? that.modelCount() == null : this.modelCount.equals(that.modelCount()))
                    && (this.initProgress == null ? that.initProgress() == null : this.initProgress.equals(that.initProgress()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        // state is hashed directly. Each nullable field adds 0 when null but still passes through
        // its multiply step, so a profile with only state set hashes from state alone scaled by
        // 1000003 ten more times.
        h$ ^= this.state.hashCode();
        h$ *= 1000003;
        h$ ^= (error == null) ? 0 : this.error.hashCode();
        h$ *= 1000003;
        h$ ^= (models == null) ? 0 : this.models.hashCode();
        h$ *= 1000003;
        h$ ^= (singleSize == null) ? 0 : this.singleSize.hashCode();
        h$ *= 1000003;
        h$ ^= (coordinatingNode == null) ? 0 : this.coordinatingNode.hashCode();
        h$ *= 1000003;
        h$ ^= (totalSizeInBytes == null) ? 0 : this.totalSizeInBytes.hashCode();
        h$ *= 1000003;
        h$ ^= (totalEntities == null) ? 0 : this.totalEntities.hashCode();
        h$ *= 1000003;
        h$ ^= (activeEntities == null) ? 0 : this.activeEntities.hashCode();
        h$ *= 1000003;
        h$ ^= (adTask == null) ? 0 : this.adTask.hashCode();
        h$ *= 1000003;
        h$ ^= (modelCount == null) ? 0 : this.modelCount.hashCode();
        h$ *= 1000003;
        h$ ^= (initProgress == null) ? 0 : this.initProgress.hashCode();
        return h$;
    }

    static final class Builder extends DetectorProfile.Builder {
        /**
         * Fields start null; build() checks only state, so unset optional fields end as null in
         * the built profile.
         */
        private String state;
        private String error;
        private List<DetectorProfile.Model> models;
        private Integer singleSize;
        private String coordinatingNode;
        private Long totalSizeInBytes;
        private Integer totalEntities;
        private Integer activeEntities;
        private Object adTask;
        private Integer modelCount;
        private DetectorProfile.InitProgress initProgress;
        Builder() {
        }
        @Override
        public DetectorProfile.Builder state(String state) {
            // Rejects null before storing, so a rejected call keeps any state set earlier.
            if (state == null) {
                throw new NullPointerException("Null state");
            }
            this.state = state;
            return this;
        }
        @Override
        public DetectorProfile.Builder error(String error) {
            // Accepts null, so passing null clears a value set earlier; every setter below behaves
            // the same way.
            this.error = error;
            return this;
        }
        @Override
        public DetectorProfile.Builder models(List<DetectorProfile.Model> models) {
            this.models = models;
            return this;
        }
        @Override
        public DetectorProfile.Builder singleSize(Integer singleSize) {
            this.singleSize = singleSize;
            return this;
        }
        @Override
        public DetectorProfile.Builder coordinatingNode(String coordinatingNode) {
            this.coordinatingNode = coordinatingNode;
            return this;
        }
        @Override
        public DetectorProfile.Builder totalSizeInBytes(Long totalSizeInBytes) {
            this.totalSizeInBytes = totalSizeInBytes;
            return this;
        }
        @Override
        public DetectorProfile.Builder totalEntities(Integer totalEntities) {
            this.totalEntities = totalEntities;
            return this;
        }
        @Override
        public DetectorProfile.Builder activeEntities(Integer activeEntities) {
            this.activeEntities = activeEntities;
            return this;
        }
        @Override
        public DetectorProfile.Builder adTask(Object adTask) {
            this.adTask = adTask;
            return this;
        }
        @Override
        public DetectorProfile.Builder modelCount(Integer modelCount) {
            this.modelCount = modelCount;
            return this;
        }
        @Override
        public DetectorProfile.Builder initProgress(DetectorProfile.InitProgress initProgress) {
            this.initProgress = initProgress;
            return this;
        }
        @Override
        public DetectorProfile build() {
            // With state as the only required property, the message is either empty or " state",
            // giving "Missing required properties: state".
            String missing = "";
            if (this.state == null) {
                missing += " state";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Arguments must follow the constructor's order. singleSize, totalEntities,
            // activeEntities and modelCount are all Integer, so swapping any two would compile and
            // silently mix values.
            return new AutoValue_DetectorProfile(
                    this.state,
                    this.error,
                    this.models,
                    this.singleSize,
                    this.coordinatingNode,
                    this.totalSizeInBytes,
                    this.totalEntities,
                    this.activeEntities,
                    this.adTask,
                    this.modelCount,
                    this.initProgress);
        }
    }
}
