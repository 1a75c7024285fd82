package org.zennoren.plugins.datalake.archive;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.registry.IndexSetRegistry;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.system.jobs.LegacySystemJobManager;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the search index that a Data Lake retrieval writes into, in the index set of restored
 * archives, and has its index range calculated once the retrieval is done.
 */
public class RetrievalIndexService {
    private static final Logger LOG = LoggerFactory.getLogger(RetrievalIndexService.class);
    private static final DateTimeFormatter INDEX_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneOffset.UTC);

    /**
     * The index a retrieval writes into, for which stream, and when the retrieval started.
     */
    public record RetrievalIndexResponse(String targetIndexName, String streamId, Instant retrievedAt) {
    }

    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final Indices indices;
    private final IndexSetRegistry indexSetRegistry;
    private final CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory;
    private final LegacySystemJobManager systemJobManager;

    @Inject
    public RetrievalIndexService(ArchiveIndexSetProvider archiveIndexSetProvider,
                                 Indices indices,
                                 IndexSetRegistry indexSetRegistry,
                                 CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory,
                                 LegacySystemJobManager systemJobManager) {
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.indices = indices;
        this.indexSetRegistry = indexSetRegistry;
        this.singleIndexRangeJobFactory = singleIndexRangeJobFactory;
        this.systemJobManager = systemJobManager;
    }

    /**
     * A retrieval from the internal data lake; the filter and the lake only go into the log.
     */
    public RetrievalIndexResponse createRetrievalIndex(Instant retrievedAt, String streamId, DataLakeFilter dataLakeFilter, @Nullable String dataLakeId) {
        final RetrievalIndexResponse response = createRetrievalIndex(retrievedAt, streamId);
        LOG.debug("Retrieval index <{}> for data lake <{}> covers {} to {}", response.targetIndexName(), dataLakeId, dataLakeFilter.from(), dataLakeFilter.to());
        return response;
    }

    /**
     * Each retrieval gets a new index named after the stream and the time it started, so two
     * retrievals never write into the same index.
     *
     * @throws IllegalStateException when there is no index set for restored archives
     */
    public RetrievalIndexResponse createRetrievalIndex(Instant retrievedAt, String streamId) {
        final IndexSet indexSet = archiveIndexSetProvider.get()
                .orElseThrow(() -> new IllegalStateException("No index set for restored archives, retrieval aborted."));
        final String indexName = (indexSet.getIndexPrefix() + "-data-lake-" + streamId + "-" + INDEX_TIME.format(retrievedAt)).toLowerCase(Locale.ROOT);
        if (indices.exists(indexName)) {
            throw new IllegalStateException("Retrieval index <" + indexName + "> already exists.");
        }
        indices.create(indexName, new ArchiveIndexSetWrapper(indexSet, indexName));
        indices.waitForRecovery(indexName);
        indices.markIndexReopened(indexName);
        LOG.info("Created retrieval index <{}> for stream <{}>", indexName, streamId);
        return new RetrievalIndexResponse(indexName, streamId, retrievedAt);
    }

    /**
     * Searches find the retrieved messages only once the index has its range.
     */
    public void recalculateIndexRange(RetrievalIndexResponse retrievalIndexResponse) {
        try {
            systemJobManager.submit(singleIndexRangeJobFactory.create(indexSetRegistry.getAll(), retrievalIndexResponse.targetIndexName()));
        } catch (SystemJobConcurrencyException e) {
            LOG.error("Couldn't calculate the index range of retrieval index <{}>", retrievalIndexResponse.targetIndexName(), e);
        }
    }
}
