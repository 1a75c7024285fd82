/*
 * Assembles an IndexArchiveMetadata for one archive job. It combines the job parameters and the
 * caller's segments and timings with data read from the live index: source and stream histograms
 * from IndexTools, primary-shard size and count from the index statistics, and the mapping and
 * settings serialized to JSON. Each lookup degrades instead of failing. On an error it logs and
 * records an empty histogram, -1, or null, so createMetadata still returns a record. The archive
 * configuration and id mappings are read once in the constructor and reused for every call.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.archive.backends.ArchiveJobParameters;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.graylog2.indexer.indexset.MongoIndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.indices.stats.IndexStatistics;
import org.graylog2.rest.models.system.indexer.responses.ShardRouting;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexArchiveMetadataGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(IndexArchiveMetadataGenerator.class);

    private final IndexTools indexTools;
    private final ArchiveConfig archiveConfig;
    private final Indices indices;
    private final IdMappings idMappings;
    private final ObjectMapper objectMapper;

    @Inject
    public IndexArchiveMetadataGenerator(IndexTools indexTools, ArchiveConfigProvider archiveConfig, Indices indices,
                                         IdMappingsProvider idMappingsProvider, ObjectMapper objectMapper) {
        this.indexTools = indexTools;
        // The config is fetched once here, so later configuration changes are not seen by this
        // instance.
        this.archiveConfig = archiveConfig.get();
        this.indices = indices;
        // A single IdMappings object is captured at construction and attached to every record this
        // instance creates.
        this.idMappings = idMappingsProvider.get();
        this.objectMapper = objectMapper;
    }

    public IndexArchiveMetadata createMetadata(
            ArchiveJobParameters jobParameters,
            Set<IndexArchiveSegment> segments,
            Duration creationDuration,
            DateTime timestampMin,
            DateTime timestampMax) {
        final String indexName = jobParameters.indexName();
        Map<DateTime, Map<String, Long>> sourceHistogram;
        try {
            // Builds a histogram for just this one index, limited to the job's included streams.
            // The configured bucket size used here is also stored in the metadata, so readers know
            // the bucket width.
            sourceHistogram = indexTools.sourceHistogram(
                    Sets.newHashSet(indexName), jobParameters.includedStreams(),
                    archiveConfig.histogramBucketSize()
            );
        } catch (Exception e) {
            LOG.warn("Problems building source histogram for index {}, writing empty one.", indexName, e);
            // Any exception yields an empty histogram instead of aborting metadata creation.
            sourceHistogram = ImmutableMap.of();
        }
        Map<DateTime, Map<String, Long>> streamHistogram;
        try {
            streamHistogram = indexTools.streamHistogram(
                    Sets.newHashSet(indexName), jobParameters.includedStreams(),
                    archiveConfig.histogramBucketSize()
            );
        } catch (Exception e) {
            LOG.warn("Problems building stream histogram for index {}, writing empty one.", indexName, e);
            streamHistogram = ImmutableMap.of();
        }

        // These -1 defaults remain if the statistics are absent or if the lookup throws. If the
        // shard count step fails after the size was read, the size keeps its real value and only
        // the count stays -1.
        long indexSize = -1;
        long indexShardCount = -1;
        try {
            final Optional<IndexStatistics> indexStats = indices.getIndexStats(indexName);
            // Only primary shard storage is counted, in bytes, which matches the primaries-only
            // note on indexSize.
            indexSize = indexStats.map(statistics -> statistics.primaryShards().storeSizeBytes()).orElse(-1L);
            // Counts routing entries flagged as primary. For example, entries flagged true, false,
            // true, false give a count of 2.
            indexShardCount = indexStats.map(statistics -> statistics.routing().stream().filter(ShardRouting::primary).count()).orElse(-1L);
        } catch (Exception e) {
            LOG.warn("Problems retrieving index stats for index {}, writing default values.", indexName, e);
        }

        return IndexArchiveMetadata.builder()
                .archiveId(jobParameters.archiveId())
                .indexName(MongoIndexSet.hotIndexName(indexName))
                .indexShardCount(indexShardCount)
                .indexSize(indexSize)
                .documentCount(jobParameters.totalDocuments())
                .createdAt(jobParameters.archiveCreationDate())
                .creationDuration(creationDuration)
                .timestampMin(timestampMin)
                .timestampMax(timestampMax)
                .idMappings(idMappings)
                .histogramBucketSize(archiveConfig.histogramBucketSize())
                .addSourceHistogram(sourceHistogram)
                .addStreamHistogram(streamHistogram)
                .addSegments(segments)
                .indexMapping(getIndexMapping(indexName))
                .indexSettings(getIndexSettings(indexName))
                .build();
    }

    private String getIndexMapping(String indexName) {
        try {
            return objectMapper.writeValueAsString(indices.indexMapping(indexName));
        } catch (Exception e) {
            LOG.error("Index mapping could not be processed!", e);
            return null;
        }
    }

    /**
     * Works like getIndexMapping, but for the index settings, with the same null result on any
     * failure.
     */
    private String getIndexSettings(String indexName) {
        try {
            return objectMapper.writeValueAsString(indices.indexSettings(indexName));
        } catch (Exception e) {
            LOG.error("Index settings could not be processed!", e);
            return null;
        }
    }
}
