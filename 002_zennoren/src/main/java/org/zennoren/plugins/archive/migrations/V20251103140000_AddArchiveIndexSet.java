/*
 * Produces the archive index set settings stored in cluster config, either carried over from a
 * legacy index set or taken from the search backend configuration. upgrade returns at once if an
 * ArchiveIndexSetConfig is stored. Otherwise it reads the legacy cluster config entry as raw JSON,
 * follows its index_set_id to an IndexSetConfig, and converts that with toArchiveIndexSetConfig,
 * falling back to createDefaultConfig. The legacy index set document and cluster config key are
 * deleted only after the new config is written, so a failure before the write leaves the legacy
 * data in place. Both builders take their shard size from getShardSizeBytes.
 */
package org.zennoren.plugins.archive.migrations;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.joschi.jadconfig.util.Size;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.indexer.ArchiveIndexSetConfig;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.rotation.tso.TimeSizeOptimizingCalculator;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an ArchiveIndexSetConfig if none exists yet.
 * If a legacy archive index set config exists, its settings are migrated into the new
 * config and the legacy index set and cluster config entry are removed. Otherwise the
 * Graylog elasticsearch configuration defaults are used.
 **/
public class V20251103140000_AddArchiveIndexSet extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20251103140000_AddArchiveIndexSet.class);
    /**
     * The legacy entry is looked up by this class-name key and read as JsonNode, so no Java class
     * for the old format is needed.
     */
    private static final String LEGACY_CONFIG_KEY = "org.zennoren.plugins.archive.config.ArchiveIndexSetConfig";
    private static final String LEGACY_INDEX_SET_ID_FIELD = "index_set_id";
    /**
     * Only these restriction keys are carried over from the legacy index set's field restrictions;
     * any other key is dropped.
     */
    private static final Set<String> VALID_FIELD_RESTRICTIONS = Set.of("shards", "replicas");

    private final IndexSetService indexSetService;
    private final ClusterConfigService clusterConfigService;
    private final ElasticsearchConfiguration elasticsearchConfiguration;
    /**
     * Typed access to the index_sets collection, used only to delete the legacy index set document
     * by id.
     */
    private final MongoCollection<IndexSetConfig> indexSetCollection;

    @Inject
    public V20251103140000_AddArchiveIndexSet(final IndexSetService indexSetService,
                                              final ClusterConfigService clusterConfigService,
                                              final ElasticsearchConfiguration elasticsearchConfiguration,
                                              final MongoCollections mongoCollections) {
        this.indexSetCollection = mongoCollections.collection("index_sets", IndexSetConfig.class);
        this.indexSetService = indexSetService;
        this.clusterConfigService = clusterConfigService;
        this.elasticsearchConfiguration = elasticsearchConfiguration;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-11-03T14:00:00Z");
    }

    @Override
    public void upgrade() {
        ArchiveIndexSetConfig archiveIndexSetConfig = clusterConfigService.get(ArchiveIndexSetConfig.class);
        // A stored config is never overwritten; the method returns before touching any legacy
        // data.
        if (archiveIndexSetConfig != null) {
            LOG.debug("Archive index set already exists.");
            return;
        }

        // The raw ref is kept apart from the resolved index set, so the legacy key is still
        // removed when its index_set_id points at an index set that indexSetService cannot find.
        var legacyIndexSetConfigRef = Optional.ofNullable(clusterConfigService.get(LEGACY_CONFIG_KEY, JsonNode.class));
        var legacyIndexSetConfig = legacyIndexSetConfigRef
                .map(jsonNode -> jsonNode.get(LEGACY_INDEX_SET_ID_FIELD).asText())
                .flatMap(indexSetService::get);

        // toArchiveIndexSetConfig applies only when the legacy index set was found; otherwise the
        // defaults built from the search configuration are used.
        archiveIndexSetConfig = legacyIndexSetConfig.map(this::toArchiveIndexSetConfig)
                .orElse(createDefaultConfig());

        clusterConfigService.write(archiveIndexSetConfig);
        LOG.info("Created archive index set: {}", archiveIndexSetConfig);

        // clean up the legacy index set and its cluster config entry
        legacyIndexSetConfig.map(IndexSetConfig::id)
                .ifPresent(id -> indexSetCollection.deleteOne(MongoUtils.idEq(id)));
        legacyIndexSetConfigRef
                .ifPresent(ref -> clusterConfigService.remove(LEGACY_CONFIG_KEY));
    }

    /**
     * Starts from the defaults, so the restored-archive prefix and shard size are kept, copies
     * shards, replicas and analyzer, and turns automated shard management off; for example,
     * restrictions {shards: a, replicas: b, other: c} become {shards: a, replicas: b}, and null
     * restrictions stay null.
     */
    private ArchiveIndexSetConfig toArchiveIndexSetConfig(final IndexSetConfig indexSetConfig) {
        return createDefaultConfig()
                .toBuilder()
                .shards(indexSetConfig.shards())
                .replicas(indexSetConfig.replicas())
                .indexAnalyzer(indexSetConfig.indexAnalyzer())
                .automatedShardManagementEnabled(false)
                .shardSizeBytes(getShardSizeBytes())
                .fieldRestrictions(Optional.ofNullable(indexSetConfig.fieldRestrictions())
                        .map(restrictions -> restrictions.entrySet().stream()
                                .filter(e -> VALID_FIELD_RESTRICTIONS.contains(e.getKey()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                        .orElse(null))
                .build();
    }

    /**
     * Defaults come from the configured shards, replicas and analyzer, with the restored-archive
     * prefix and automated shard management switched on.
     */
    private ArchiveIndexSetConfig createDefaultConfig() {
        return ArchiveIndexSetConfig
                .builder()
                .shards(elasticsearchConfiguration.getShards())
                .replicas(elasticsearchConfiguration.getReplicas())
                .indexAnalyzer(elasticsearchConfiguration.getAnalyzer())
                .indexPrefix("restored-archive")
                .automatedShardManagementEnabled(true)
                .shardSizeBytes(getShardSizeBytes())
                .build();
    }

    /**
     * Uses the configured time-size-optimizing maximum shard size in bytes, or the calculator's
     * fallback constant when that setting is null.
     */
    private long getShardSizeBytes() {
        return Optional.ofNullable(elasticsearchConfiguration.getTimeSizeOptimizingRotationMaxShardSize())
                .map(Size::toBytes)
                .orElse(TimeSizeOptimizingCalculator.FALLBACK_SHARD_SIZE_BYTES);
    }
}
