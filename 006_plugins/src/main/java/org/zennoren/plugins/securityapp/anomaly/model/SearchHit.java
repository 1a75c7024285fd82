/*
 * Maps one hit from a search response. It holds the index, type, id, version, sequence number,
 * primary term and score metadata, plus the hit's _source read as an AnomalyDetector. Jackson
 * builds it through the nested builder, which skips unknown keys. No field is nullable, so a hit
 * that omits any of these keys, or gives one as null, fails during deserialization.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonDeserialize(builder = SearchHit.Builder.class)
public abstract class SearchHit {

    @JsonProperty("_index")
    public abstract String index();

    /**
     * Required like every other field here, so a hit whose JSON has no _type key cannot be built.
     */
    @JsonProperty("_type")
    public abstract String type();

    @JsonProperty("_id")
    public abstract String id();

    @JsonProperty("_version")
    public abstract Integer version();

    @JsonProperty("_seq_no")
    public abstract Integer sequenceNumber();

    @JsonProperty("_primary_term")
    public abstract Integer primaryTerm();

    /**
     * _score must be present and non-null here, even though the enclosing search response allows a
     * null max_score.
     */
    @JsonProperty("_score")
    public abstract Double score();

    @JsonProperty("_source")
    public abstract AnomalyDetector source();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        @JsonProperty("_index")
        public abstract Builder index(String index);

        @JsonProperty("_type")
        public abstract Builder type(String type);

        @JsonProperty("_id")
        public abstract Builder id(String id);

        @JsonProperty("_version")
        public abstract Builder version(Integer version);

        @JsonProperty("_seq_no")
        public abstract Builder sequenceNumber(Integer sequenceNumber);

        @JsonProperty("_primary_term")
        public abstract Builder primaryTerm(Integer primaryTerm);

        @JsonProperty("_score")
        public abstract Builder score(Double score);

        @JsonProperty("_source")
        public abstract Builder source(AnomalyDetector source);

        public abstract SearchHit build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_SearchHit.Builder();
        }
    }
}
