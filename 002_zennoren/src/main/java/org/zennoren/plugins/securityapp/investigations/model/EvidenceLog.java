/*
 * Value type for one piece of log evidence. It is built through Builder both in code and when
 * Jackson reads JSON. The public FIELD_ constants are the JSON property names that the getters and
 * setters share.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * A log message added to an investigation as evidence: its id, the index it was found in and, when
 * known, its timestamp.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = EvidenceLog.Builder.class)
public abstract class EvidenceLog {
    public static final String FIELD_ID = "id";
    public static final String FIELD_INDEX = "index";
    public static final String FIELD_TIMESTAMP = "timestamp";

    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_INDEX)
    public abstract String index();

    /**
     * build does not require a timestamp, so it stays null if it is never set.
     */
    @JsonProperty(FIELD_TIMESTAMP)
    @Nullable
    public abstract DateTime timestamp();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Starts with nothing set. id and index must both be set before build, or build throws.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_EvidenceLog.Builder();
        }

        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_INDEX)
        public abstract Builder index(String index);

        @JsonProperty(FIELD_TIMESTAMP)
        public abstract Builder timestamp(@Nullable DateTime timestamp);

        public abstract EvidenceLog build();
    }
}
