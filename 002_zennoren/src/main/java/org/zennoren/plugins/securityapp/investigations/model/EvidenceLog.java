package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

/**
 * A log message added to an investigation as evidence: its id and the index it was found in.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = EvidenceLog.Builder.class)
public abstract class EvidenceLog {
    public static final String FIELD_ID = "id";
    public static final String FIELD_INDEX = "index";

    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_INDEX)
    public abstract String index();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_EvidenceLog.Builder();
        }

        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_INDEX)
        public abstract Builder index(String index);

        public abstract EvidenceLog build();
    }
}
