/*
 * Immutable AutoValue model of the JSON returned when a detector is deleted, with each accessor
 * bound to a field of that response. Jackson builds instances through the nested builder, whose
 * static factory is marked as the creator and which ignores fields not listed here. Callers use
 * isDeleted to decide whether the delete took effect.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonDeserialize(builder = DeleteDetectorResponse.Builder.class)
public abstract class DeleteDetectorResponse {

    @JsonProperty("_id")
    public abstract String id();

    @JsonProperty("_index")
    public abstract String index();

    @JsonProperty("_type")
    public abstract String type();

    @JsonProperty("_version")
    public abstract Integer version();

    @JsonProperty("result")
    public abstract String result();

    @JsonProperty("forced_refresh")
    public abstract Boolean forcedRefresh();

    @JsonProperty("_shards")
    public abstract Shards shards();

    @JsonProperty("_seq_no")
    public abstract Integer sequenceNumber();

    @JsonProperty("_primary_term")
    public abstract Integer primaryTerm();

    /**
     * Only the exact lowercase result "deleted" counts as success. Any other result makes the stop
     * path in the service throw.
     */
    public boolean isDeleted() {
        return "deleted".equals(result());
    }

    public static Builder builder() {
        return Builder.builder();
    }

    /**
     * Unknown response fields are ignored, so extra fields in the response do not fail
     * deserialization. No property is marked nullable, so AutoValue's build() rejects a response
     * that leaves any of these nine properties unset.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        @JsonProperty("_id")
        public abstract Builder id(String id);

        @JsonProperty("_index")
        public abstract Builder index(String index);

        @JsonProperty("_type")
        public abstract Builder type(String type);

        @JsonProperty("_version")
        public abstract Builder version(Integer version);

        @JsonProperty("result")
        public abstract Builder result(String result);

        @JsonProperty("forced_refresh")
        public abstract Builder forcedRefresh(Boolean forcedRefresh);

        @JsonProperty("_shards")
        public abstract Builder shards(Shards shards);

        @JsonProperty("_seq_no")
        public abstract Builder sequenceNumber(Integer sequenceNumber);

        @JsonProperty("_primary_term")
        public abstract Builder primaryTerm(Integer primaryTerm);

        public abstract DeleteDetectorResponse build();

        /**
         * Jackson calls this factory to get an empty builder, fills it through the annotated
         * setters, and then calls build(). The outer builder() returns the same kind of builder.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DeleteDetectorResponse.Builder();
        }
    }
}
