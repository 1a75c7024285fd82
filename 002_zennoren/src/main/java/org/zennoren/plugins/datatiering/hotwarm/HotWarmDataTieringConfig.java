/*
 * Holds the hot-warm tiering settings of an index set as an immutable value that Jackson reads
 * through its builder and writes through the annotated accessors. Deserialization starts at
 * Builder.create, which delegates to builder(), so a JSON document without warm_tier_enabled or
 * archive_before_deletion gets false for both, and type is preset to hot_warm. Unknown JSON
 * properties are ignored. The two lifetime fields use the property names from IndexLifetimeConfig,
 * so the same keys serve both interfaces. To change a value, callers go through toBuilder() and
 * build() rather than editing an instance.
 */
package org.zennoren.plugins.datatiering.hotwarm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.datatiering.DataTieringConfig;
import org.graylog2.indexer.rotation.tso.IndexLifetimeConfig;
import org.joda.time.Period;

/**
 * Hot-warm tiering of an index set: indices stay hot for indexHotLifetimeMin after closing, then
 * move to the warm tier repository as searchable snapshots (when the warm tier is enabled), and are
 * deleted between indexLifetimeMin and indexLifetimeMax, archived first when archiveBeforeDeletion.
 */
@AutoValue
@JsonTypeName(HotWarmDataTieringConfig.TYPE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = HotWarmDataTieringConfig.Builder.class)
public abstract class HotWarmDataTieringConfig implements DataTieringConfig, IndexLifetimeConfig {
    /**
     * Used both as the Jackson type name of the class and as the value that builder() stores in
     * type().
     */
    public static final String TYPE = "hot_warm";

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty(FIELD_INDEX_LIFETIME_MIN)
    @Override
    public abstract Period indexLifetimeMin();

    @JsonProperty(FIELD_INDEX_LIFETIME_MAX)
    @Override
    public abstract Period indexLifetimeMax();

    /**
     * May be null, and the builder accepts null for it, so build() succeeds when it was never set.
     */
    @Nullable
    @JsonProperty("index_hot_lifetime_min")
    public abstract Period indexHotLifetimeMin();

    @JsonProperty("warm_tier_enabled")
    public abstract boolean warmTierEnabled();

    @JsonProperty("archive_before_deletion")
    public abstract boolean archiveBeforeDeletion();

    @Nullable
    @JsonProperty("warm_tier_repository_name")
    public abstract String warmTierRepositoryName();

    /**
     * Presets type and both flags. The two lifetimes get no default, so build() throws unless both
     * were set.
     */
    public static Builder builder() {
        return new AutoValue_HotWarmDataTieringConfig.Builder()
                .type(TYPE)
                .warmTierEnabled(false)
                .archiveBeforeDeletion(false);
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson creates its builder here, so deserialized configs start from the same defaults
         * as builder() and the JSON only has to supply the lifetimes.
         */
        @JsonCreator
        public static Builder create() {
            return HotWarmDataTieringConfig.builder();
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_INDEX_LIFETIME_MIN)
        public abstract Builder indexLifetimeMin(Period indexLifetimeMin);

        @JsonProperty(FIELD_INDEX_LIFETIME_MAX)
        public abstract Builder indexLifetimeMax(Period indexLifetimeMax);

        @JsonProperty("index_hot_lifetime_min")
        public abstract Builder indexHotLifetimeMin(@Nullable Period indexHotLifetimeMin);

        @JsonProperty("warm_tier_enabled")
        public abstract Builder warmTierEnabled(boolean warmTierEnabled);

        @JsonProperty("archive_before_deletion")
        public abstract Builder archiveBeforeDeletion(boolean archiveBeforeDeletion);

        @JsonProperty("warm_tier_repository_name")
        public abstract Builder warmTierRepositoryName(@Nullable String warmTierRepositoryName);

        public abstract HotWarmDataTieringConfig build();
    }
}
