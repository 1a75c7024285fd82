/*
 * Reads the search server's reply to starting or stopping a detector by JSON key, through the
 * builder. Each property is nullable, so a reply with only _id and _version builds just as well as
 * one with only error and status, and the unset properties stay null.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * The answer of the search server to starting or stopping a detector: the detector's id and
 * version, or the error and its HTTP status.
 */
@AutoValue
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = DetectorStatusResponse.Builder.class)
public abstract class DetectorStatusResponse {
    /**
     * When the object is written back to JSON, null properties are left out, so a success reply
     * has no error or status keys.
     */
    @JsonProperty("_id")
    @Nullable
    public abstract String id();

    @JsonProperty("_version")
    @Nullable
    public abstract Integer version();

    @JsonProperty("_seq_no")
    @Nullable
    public abstract Integer sequenceNumber();

    @JsonProperty("_primary_term")
    @Nullable
    public abstract Integer primaryTerm();

    @JsonProperty("error")
    @Nullable
    public abstract ApiError.Error error();

    @JsonProperty("status")
    @Nullable
    public abstract Integer errorStatus();

    /**
     * Unknown keys in the reply are skipped instead of failing deserialization, so extra fields
     * the server sends do no harm.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        /**
         * Jackson starts each deserialization here with an empty builder.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DetectorStatusResponse.Builder();
        }

        @JsonProperty("_id")
        public abstract Builder id(String id);

        @JsonProperty("_version")
        public abstract Builder version(Integer version);

        @JsonProperty("_seq_no")
        public abstract Builder sequenceNumber(Integer sequenceNumber);

        @JsonProperty("_primary_term")
        public abstract Builder primaryTerm(Integer primaryTerm);

        @JsonProperty("error")
        public abstract Builder error(ApiError.Error error);

        @JsonProperty("status")
        public abstract Builder errorStatus(Integer errorStatus);

        public abstract DetectorStatusResponse build();
    }
}
