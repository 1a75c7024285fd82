/*
 * Immutable AutoValue model of a search response: timing and timeout flags, a shard summary, and a
 * hit list whose entries carry anomaly result documents as AnomalySource. Jackson reads each level
 * through its builder, created by the @JsonCreator factory and finished by build(), nesting
 * SearchHits, Total and SearchHit under the top-level type. Every top-level property is @Nullable,
 * so a partial response still builds, while the nested types require most of their fields.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Set;

import javax.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AnomalySearchResults.Builder.class)
@AutoValue
public abstract class AnomalySearchResults {

    /**
     * Maps the response's took key; latency is only the Java-side name for it.
     */
    @JsonProperty("took")
    @Nullable
    public abstract Integer latency();
    /**
     * Boxed Boolean so an absent timed_out stays null rather than becoming false.
     */
    @JsonProperty("timed_out")
    @Nullable
    public abstract Boolean timedout();
    @JsonProperty("_shards")
    @Nullable
    public abstract Shards shards();
    @JsonProperty("hits")
    @Nullable
    public abstract SearchHits hits();

    public static Builder builder() {
        return Builder.builder();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {
        @JsonProperty("took")
        public abstract Builder latency(Integer latency);
        @JsonProperty("timed_out")
        public abstract Builder timedout(Boolean timedout);
        @JsonProperty("_shards")
        public abstract Builder shards(Shards shards);
        @JsonProperty("hits")
        public abstract Builder hits(SearchHits hits);

        public abstract AnomalySearchResults build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_AnomalySearchResults.Builder();
        }
    }


    @JsonDeserialize(builder = SearchHits.Builder.class)
    @AutoValue
    public abstract static class SearchHits {

        /**
         * total is required, so a hits object without it fails to build.
         */
        @JsonProperty("total")
        public abstract Total total();
        @JsonProperty("max_score")
        @Nullable
        public abstract Double maxScore();
        /**
         * Being a Set, hits that compare equal under AutoValue's field-by-field equals collapse
         * into one, and iteration order follows the set Jackson creates, which need not match the
         * order in the response.
         */
        @JsonProperty("hits")
        public abstract Set<SearchHit> hits();

        public static Builder builder() {
            return Builder.builder();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            @JsonProperty("total")
            public abstract Builder total(Total total);
            @JsonProperty("max_score")
            public abstract Builder maxScore(Double maxScore);
            @JsonProperty("hits")
            public abstract Builder hits(Set<SearchHit> hits);

            public abstract SearchHits build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_AnomalySearchResults_SearchHits.Builder();
            }
        }
    }

    /**
     * Total has no outer builder() shortcut; code outside Jackson builds it through
     * Total.Builder.builder().
     */
    @JsonDeserialize(builder = Total.Builder.class)
    @AutoValue
    public abstract static class Total {

        @JsonProperty("value")
        public abstract Integer value();
        @JsonProperty("relation")
        public abstract String relation();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            @JsonProperty("value")
            public abstract Builder value(Integer value);
            @JsonProperty("relation")
            public abstract Builder relation(String relation);

            public abstract Total build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_AnomalySearchResults_Total.Builder();
            }
        }
    }

    /**
     * Every field except _score is required, so each hit must carry index, type, id, version,
     * sequence number, primary term and source, or reading fails.
     */
    @JsonDeserialize(builder = SearchHit.Builder.class)
    @AutoValue
    public abstract static class SearchHit {

        @JsonProperty("_index")
        public abstract String index();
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
         * The only optional field of a hit; an absent or null _score still lets the hit build.
         */
        @Nullable
        @JsonProperty("_score")
        public abstract Double score();
        /**
         * The _source object is parsed as AnomalySource, so each hit must hold a document with
         * that shape.
         */
        @JsonProperty("_source")
        public abstract AnomalySource source();

        public static Builder builder() {
            return Builder.builder();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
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
            @Nullable
            @JsonProperty("_score")
            public abstract Builder score(Double score);
            @JsonProperty("_source")
            public abstract Builder source(AnomalySource source);

            public abstract SearchHit build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_AnomalySearchResults_SearchHit.Builder();
            }
        }
    }
}
