/*
 * Maps a search response body: the took time, the timed-out flag, the shard summary and a hits
 * block whose entries each carry one detector as a SearchHit. Jackson fills each level through its
 * own nested builder, going from DetectorSearchResults to SearchHits, then to Total and the list
 * of SearchHit objects. All top-level fields are nullable, so a partial response still builds.
 * Inside SearchHits, however, total and the hit list are required.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = DetectorSearchResults.Builder.class)
public abstract class DetectorSearchResults {

    /**
     * The JSON "took" value is exposed under the name latency; only the Java name differs, and the
     * number is stored unchanged.
     */
    @Nullable
    @JsonProperty("took")
    public abstract Integer latency();

    @Nullable
    @JsonProperty("timed_out")
    public abstract Boolean timedout();

    @Nullable
    @JsonProperty("_shards")
    public abstract Shards shards();

    @Nullable
    @JsonProperty("hits")
    public abstract SearchHits hits();

    /**
     * Shortcut to the builder factory for code that assembles results directly instead of
     * deserializing them.
     */
    public static Builder builder() {
        return Builder.builder();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        @JsonProperty("took")
        public abstract Builder latency(Integer latency);

        @JsonProperty("timed_out")
        public abstract Builder timedout(Boolean timedout);

        @JsonProperty("_shards")
        public abstract Builder shards(Shards shards);

        @JsonProperty("hits")
        public abstract Builder hits(SearchHits hits);

        public abstract DetectorSearchResults build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DetectorSearchResults.Builder();
        }
    }

    /**
     * The hit count together with its relation text. Neither is nullable, so a total object that
     * lacks either key fails at build(). Relation is kept as a raw string, and callers compare it
     * themselves.
     */
    @AutoValue
    @JsonDeserialize(builder = Total.Builder.class)
    public static abstract class Total {

        @JsonProperty("value")
        public abstract Integer value();

        @JsonProperty("relation")
        public abstract String relation();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {
            @JsonProperty("value")
            public abstract Builder value(Integer value);

            @JsonProperty("relation")
            public abstract Builder relation(String relation);

            public abstract Total build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_DetectorSearchResults_Total.Builder();
            }
        }
    }

    @AutoValue
    @JsonDeserialize(builder = SearchHits.Builder.class)
    public static abstract class SearchHits {

        /**
         * Required: a hits object without a total fails at build(), even though max_score beside
         * it may be null.
         */
        @JsonProperty("total")
        public abstract Total total();

        @Nullable
        @JsonProperty("max_score")
        public abstract Double maxScore();

        /**
         * Also required. An empty hits array is accepted and builds an empty list; only a missing
         * or null key fails.
         */
        @JsonProperty("hits")
        public abstract List<SearchHit> hits();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {
            @JsonProperty("total")
            public abstract Builder total(Total total);

            @JsonProperty("max_score")
            public abstract Builder maxScore(Double maxScore);

            @JsonProperty("hits")
            public abstract Builder hits(List<SearchHit> hits);

            public abstract SearchHits build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_DetectorSearchResults_SearchHits.Builder();
            }
        }
    }
}
