package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

/**
 * Jackson deserializes through the builder: it calls the annotated setters and then build().
 */
@AutoValue
@JsonDeserialize(builder = DeleteDetectorResponse.Builder.class)
public abstract class DeleteDetectorResponse {
    /**
     * Keys in the response that have no setter are skipped instead of failing deserialization.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        /**
         * Detector id
         */
        @JsonProperty("_id")
        public abstract Builder id(String id);

        /**
         * Index name
         */
        @JsonProperty("_index")
        public abstract Builder index(String name);

        /**
         * Index type
         */
        @JsonProperty("_type")
        public abstract Builder type(String type);

        /**
         * Detector version
         */
        @JsonProperty("_version")
        public abstract Builder version(Integer version);

        /**
         * Result of the delete operation
         */
        @JsonProperty("result")
        public abstract Builder result(String result);

        /**
         * Whether a refresh was forced
         */
        @JsonProperty("forced_refresh")
        public abstract Builder forcedRefresh(Boolean forcedRefresh);

        /**
         * Shards data
         */
        @JsonProperty("_shards")
        public abstract Builder shards(Shards shards);

        /**
         * Sequence number
         */
        @JsonProperty("_seq_no")
        public abstract Builder sequenceNumber(Integer seqNo);

        /**
         * Primary term
         */
        @JsonProperty("_primary_term")
        public abstract Builder primaryTerm(Integer primaryTerm);

        public abstract DeleteDetectorResponse build();

        /**
         * Jackson calls this factory to get a fresh builder for each document it reads.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DeleteDetectorResponse.Builder();
        }

    }

    /**
     * Detector id
     *
     * @return the detector id
     */
    @JsonProperty("_id")
    public abstract String id();

    /**
     * Index name
     *
     * @return the index name
     */
    @JsonProperty("_index")
    public abstract String index();

    /**
     * Index type
     *
     * @return the index type
     */
    @JsonProperty("_type")
    public abstract String type();

    /**
     * Detector version
     *
     * @return the detector version
     */
    @JsonProperty("_version")
    public abstract Integer version();

    /**
     * Result of the delete operation
     *
     * @return the delete result
     */
    @JsonProperty("result")
    public abstract String result();

    /**
     * Whether a refresh was forced
     *
     * @return the forced refresh flag
     */
    @JsonProperty("forced_refresh")
    public abstract Boolean forcedRefresh();

    /**
     * Shards data
     *
     * @return the shards data
     */
    @JsonProperty("_shards")
    public abstract Shards shards();

    /**
     * Sequence number
     *
     * @return the sequence number
     */
    @JsonProperty("_seq_no")
    public abstract Integer sequenceNumber();

    /**
     * Primary term
     *
     * @return the primary term
     */
    @JsonProperty("_primary_term")
    public abstract Integer primaryTerm();

    /**
     * The constant sits on the left of equals, so a null result returns false instead of throwing.
     */
    public boolean isDeleted() {
        return "deleted".equals(result());
    }

    /**
     * Any result other than "deleted" or "not_found" makes both isDeleted and isNotFound return
     * false.
     */
    public boolean isNotFound() {
        return "not_found".equals(result());
    }

    public static Builder builder() {
        return Builder.builder();
    }
}
