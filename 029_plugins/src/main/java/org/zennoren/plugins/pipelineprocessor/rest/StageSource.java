package org.zennoren.plugins.pipelineprocessor.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

/** One stage of a pipeline as the REST API carries it: its number, whether all rules must match, and its rules. */
@AutoValue
@JsonAutoDetect
public abstract class StageSource {
    @JsonProperty
    public abstract int stage();

    @JsonProperty
    public abstract boolean matchAll();

    @JsonProperty
    public abstract List<String> rules();

    public static Builder builder() {
        return new AutoValue_StageSource.Builder();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder stage(int stage);

        public abstract Builder matchAll(boolean matchAll);

        public abstract Builder rules(List<String> rules);

        public abstract StageSource build();
    }
}
