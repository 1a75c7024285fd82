/*
 * Holds the settings of the restored-archive index set as an immutable value that is stored as
 * JSON under the snake_case keys below. Jackson reads it back through the builder and skips keys
 * it does not know, so stored documents with extra keys still load. The builder's build then
 * requires every property except fieldRestrictions to have been given.
 */
package org.zennoren.plugins.archive.indexer;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Cluster config of the index set that restored archives are written to: the index prefix of the
 * restored indices and the index settings they are created with.
 */
@AutoValue
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AutoValue_ArchiveIndexSetConfig.Builder.class)
public abstract class ArchiveIndexSetConfig {
    /**
     * JSON key names shared by the accessors and the builder setters, so a config reads back under
     * the same keys it was written with.
     */
    private static final String FIELD_SHARDS = "shards";
    private static final String FIELD_REPLICAS = "replicas";
    private static final String FIELD_INDEX_ANALYZER = "index_analyzer";
    private static final String FIELD_INDEX_PREFIX = "index_prefix";
    private static final String FIELD_AUTOMATED_SHARD_MANAGEMENT_ENABLED = "automated_shard_management_enabled";
    private static final String FIELD_SHARD_SIZE_BYTES = "shard_size_bytes";
    private static final String FIELD_FIELD_RESTRICTIONS = "field_restrictions";

    @JsonProperty(FIELD_SHARDS)
    public abstract int shards();

    @JsonProperty(FIELD_REPLICAS)
    public abstract int replicas();

    @JsonProperty(FIELD_INDEX_ANALYZER)
    public abstract String indexAnalyzer();

    @JsonProperty(FIELD_INDEX_PREFIX)
    public abstract String indexPrefix();

    @JsonProperty(FIELD_AUTOMATED_SHARD_MANAGEMENT_ENABLED)
    public abstract boolean automatedShardManagementEnabled();

    @JsonProperty(FIELD_SHARD_SIZE_BYTES)
    public abstract long shardSizeBytes();

    /**
     * Restrictions on the index set's fields, as the index set they were taken from had them; null
     * when there are none.
     */
    @Nullable
    @JsonProperty(FIELD_FIELD_RESTRICTIONS)
    public abstract Map<String, Set<String>> fieldRestrictions();

    /**
     * Starts an empty builder; build fails unless shards, replicas, indexAnalyzer, indexPrefix,
     * automatedShardManagementEnabled and shardSizeBytes have all been set.
     */
    public static Builder builder() {
        return new AutoValue_ArchiveIndexSetConfig.Builder();
    }

    /**
     * Copies every value into a new builder, so one property can be changed without setting the
     * others again.
     */
    public abstract Builder toBuilder();

    /**
     * Jackson deserializes through this builder, calling the setter annotated with each key it
     * finds in the stored JSON and then build.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_SHARDS)
        public abstract Builder shards(int shards);

        @JsonProperty(FIELD_REPLICAS)
        public abstract Builder replicas(int replicas);

        @JsonProperty(FIELD_INDEX_ANALYZER)
        public abstract Builder indexAnalyzer(String indexAnalyzer);

        @JsonProperty(FIELD_INDEX_PREFIX)
        public abstract Builder indexPrefix(String indexPrefix);

        @JsonProperty(FIELD_AUTOMATED_SHARD_MANAGEMENT_ENABLED)
        public abstract Builder automatedShardManagementEnabled(boolean automatedShardManagementEnabled);

        @JsonProperty(FIELD_SHARD_SIZE_BYTES)
        public abstract Builder shardSizeBytes(long shardSizeBytes);

        @JsonProperty(FIELD_FIELD_RESTRICTIONS)
        public abstract Builder fieldRestrictions(@Nullable Map<String, Set<String>> fieldRestrictions);

        public abstract ArchiveIndexSetConfig build();
    }
}
