/*
 * Restores a time range of records from an Iceberg table into a newly created search index, then
 * records the restore in the catalog. A reader is built for the given catalog, and the method
 * checks the archive index set and the table before reading. Records are streamed, optionally
 * filtered by stream, and buffered into bulk indexing batches. The restore index is created
 * lazily, the first time a record is kept. At the end, or on cancellation, index ranges are
 * recalculated for every index in restoreIndexMap, and a restore operation is written to the
 * catalog.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.google.common.base.Stopwatch;
import com.google.common.primitives.Ints;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.bson.types.ObjectId;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.HealthStatus;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.graylog2.system.jobs.SystemJobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseRestoreOperation {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseRestoreOperation.class);

    private final Indices indices;
    private final Messages messages;

    private final ArchiveIndexSetProvider archiveIndexSetProvider;

    private final DataWarehouseReader.Factory dataWarehouseReaderFactory;

    private final CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory;
    private final SystemJobManager systemJobManager;

    /**
     * Maps each restore index name to its wrapper. Entries are added only after an index is
     * created and healthy, and they persist for the life of the instance. The map is what
     * updateCatalogRestoreHistory and recalculateIndexRanges iterate over.
     */
    private final Map<String, ArchiveIndexSetWrapper> restoreIndexMap;
    private final DataWarehouseCatalogService catalogService;

    @Inject
    public DataWarehouseRestoreOperation(final Indices indices,
                                         final Messages messages,
                                         final DataWarehouseReader.Factory dataWarehouseReaderFactory,
                                         final CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory,
                                         final SystemJobManager systemJobManager,
                                         final ArchiveIndexSetProvider archiveIndexSetProvider,
                                         final DataWarehouseCatalogService catalogService) {
        this.indices = indices;
        this.messages = messages;
        this.dataWarehouseReaderFactory = dataWarehouseReaderFactory;
        this.singleIndexRangeJobFactory = singleIndexRangeJobFactory;
        this.systemJobManager = systemJobManager;
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.catalogService = catalogService;
        this.restoreIndexMap = new HashMap<>();
    }

    /**
     * Progress goes to progressCallback as a percentage, and ctx is polled for cancellation once
     * per full batch. Throws before reading if the archive index set or the table is missing. A
     * non-empty streamFilter restores only the records of at least one of its streams.
     */
    public Result restoreArchive(final IcebergCatalog catalog,
                                 final TableIdentifier tableIdentifier,
                                 final String archiveId,
                                 final Instant from,
                                 final Instant to,
                                 final Set<String> streamFilter,
                                 final int restoreBatchSize,
                                 final Consumer<Integer> progressCallback,
                                 JobExecutionContext ctx) throws IOException {

        // Measures the wall-clock time reported as the Result duration, on both the complete and
        // the cancelled path.
        final Stopwatch sw = Stopwatch.createStarted();

        final DataWarehouseReader dataWareHouseReader = this.dataWarehouseReaderFactory.create(catalog);

        // Both of these checks run before any index is created, so a failure here leaves nothing
        // to clean up.
        final IndexSet archiveIndexSet = this.archiveIndexSetProvider.get().orElseThrow(() -> new IllegalStateException("Unable to find target index set for archive restore."));

        if (!dataWareHouseReader.hasTable(tableIdentifier)) {
            throw new IllegalArgumentException(StringUtils.f("Table <%s> doesn't exist.", tableIdentifier));
        }

        // Captured once, so every record maps to the same index name, and the catalog entry
        // carries the same timestamp as the index.
        final Instant restoredAt = Instant.now();

        // The estimate serves only as the denominator for progress reporting. It never limits how
        // many records are read.
        long estimatedRowCount = dataWareHouseReader.estimateTimeRange(tableIdentifier, from, to).rowCount();

        try (final CloseableIterable<Record> records = dataWareHouseReader.readArchive(tableIdentifier, from, to)) {

            final AtomicLong indexFailures = new AtomicLong(0);
            final List<IndexingRequest> indexingRequests = new ArrayList<>(restoreBatchSize);

            long recordCount = 0;
            long filteredCount = 0;

            for (Record record : records) {
                // An empty filter keeps every record. Otherwise a record is dropped and counted as
                // filtered when none of its stream ids appear in the filter.
                if (!streamFilter.isEmpty() && Collections.disjoint(streamFilter, dataWareHouseReader.streamIds(record))) {
                    filteredCount++;
                    continue;
                }

                // Because restoredAt is fixed, the name is identical for every record. The index
                // is therefore created on the first kept record, and later calls return it from
                // restoreIndexMap. If every record is filtered out, no index is created.
                final String targetIndexName = restoreIndexName(archiveId, restoredAt);
                final ArchiveIndexSetWrapper recordRestoreIndexSet = ensureRestoreIndex(archiveIndexSet, targetIndexName);

                indexingRequests.add(IndexingRequest.create(recordRestoreIndexSet, dataWareHouseReader.toIndexable(record)));
                recordCount++;

                // Cancellation is checked only when a batch is full, before it is indexed. A
                // cancel request waits until the next full batch, and the final partial batch is
                // never checked.
                if (indexingRequests.size() >= restoreBatchSize) {
                    if (ctx.isCancelled()) {
                        // The pending batch is discarded unindexed, so its size is removed from
                        // the count. For example, 1200 counted with a batch of 500 pending leaves
                        // 700.
                        recordCount -= indexingRequests.size();
                        recalculateIndexRanges();
                        // On cancellation the history is written as partially restored, even when
                        // no documents were indexed.
                        updateCatalogRestoreHistory(archiveId, archiveIndexSet, from, to, restoredAt, recordCount - indexFailures.get(), indexFailures.get(), true);
                        return new Result(Result.Status.PARTIAL, restoredAt, recordCount - indexFailures.get(), filteredCount, indexFailures.get(), sw.stop().elapsed());
                    }
                    bulkIndex(indexingRequests, indexFailures);

                    // With an estimate of 2000 rows, the first batch of 500 reports 500 * 100 /
                    // 2000 = 25. Math.max guards against an estimate of zero, and saturatedCast
                    // keeps the result inside the int range.
                    progressCallback.accept(Ints.saturatedCast(recordCount * 100L / Math.max(estimatedRowCount, 1)));
                    indexingRequests.clear();
                }
            }

            // Index remaining messages
            if (!indexingRequests.isEmpty()) {
                bulkIndex(indexingRequests, indexFailures);
            }

            // Only a restore that kept at least one record is written to the catalog history.
            if (recordCount > 0) {
                updateCatalogRestoreHistory(archiveId, archiveIndexSet, from, to, restoredAt, recordCount - indexFailures.get(), indexFailures.get(), false);
            }
            // Runs for every index in restoreIndexMap, and this happens before progress reaches
            // 100.
            recalculateIndexRanges();
            progressCallback.accept(100);
            // The document count excludes indexing failures. Any failure makes the status PARTIAL.
            return Result.create(restoredAt, recordCount - indexFailures.get(), filteredCount, indexFailures.get(), sw.stop().elapsed());
        }
    }

    private void updateCatalogRestoreHistory(String archiveId, IndexSet archiveIndexSet, Instant from, Instant to, Instant restoredAt, long restoredDocuments, long indexFailures, boolean partiallyRestored) {
        // Builds one entry per index name in restoreIndexMap, each paired with the id of the
        // archive index set's config.
        final List<CatalogEntry.RestoreIndex> restoredIndices = restoreIndexMap.keySet().stream()
                .map(idx -> new CatalogEntry.RestoreIndex(archiveIndexSet.getConfig().id(), idx))
                .toList();
        final CatalogEntry.RestoreOperation restoreOperation = new CatalogEntry.RestoreOperation(
                new ObjectId().toHexString(),
                restoredIndices,
                from,
                to,
                restoredAt,
                restoredDocuments,
                indexFailures,
                partiallyRestored
        );
        this.catalogService.addRestoreOperation(
                archiveId,
                restoreOperation
        );
    }

    public static String restoreIndexName(String archiveId, Instant restoreTime) {
        // For archive id "a1" and a restore time of 5000 epoch milliseconds, this yields
        // "restored-archive-data-warehouse-a1_5000".
        return "restored-archive-data-warehouse-%s_%s".formatted(archiveId, restoreTime.toEpochMilli());
    }

    private ArchiveIndexSetWrapper ensureRestoreIndex(final IndexSet archiveIndexSet, final String targetIndexName) throws IOException {
        // A cached wrapper means the index was already created and found healthy, so no further
        // checks are needed.
        ArchiveIndexSetWrapper restoreIndexSet = this.restoreIndexMap.get(targetIndexName);
        if (restoreIndexSet != null) {
            return restoreIndexSet;
        }

        restoreIndexSet = new ArchiveIndexSetWrapper(archiveIndexSet, targetIndexName);
        // An index that already exists is rejected rather than reused, so a restore never writes
        // into an existing index.
        if (this.indices.exists(targetIndexName)) {
            throw new IllegalArgumentException(StringUtils.f("Index <%s> already exists.", targetIndexName));
        }
        if (!this.indices.create(targetIndexName, restoreIndexSet)) {
            throw new IOException(StringUtils.f("Couldn't create index <%s>", targetIndexName));
        } else {
            HealthStatus health = this.indices.waitForRecovery(targetIndexName);
            // Throws the supplied IOException when the health status is not acceptable. This
            // aborts the restore before the index is cached.
            Indices.checkIfHealthy(health, status -> new IOException(StringUtils.f("Timed out waiting for index <%s> to be healthy!", targetIndexName)));
            if (!this.indices.isReopened(targetIndexName)) {
                this.indices.markIndexReopened(targetIndexName);
            }
            // The wrapper is stored only after successful creation and health checks, so a failed
            // index never appears in the catalog history.
            this.restoreIndexMap.put(targetIndexName, restoreIndexSet);
            return restoreIndexSet;
        }
    }

    private void recalculateIndexRanges() {
        restoreIndexMap.keySet().forEach(this::recalculateIndexRange);
    }

    private void recalculateIndexRange(String targetIndexName) {
        // The index is made read-only and refreshed first, so the range job sees every indexed
        // document and no later writes.
        indices.setReadOnly(targetIndexName);
        indices.refresh(targetIndexName);

        try {
            this.systemJobManager.submit(this.singleIndexRangeJobFactory.create(Set.of(), targetIndexName));
        } catch (SystemJobConcurrencyException e) {
            LOG.warn("Unable to trigger index range calculation for index: {}", targetIndexName, e);
        }
    }

    private void bulkIndex(final List<IndexingRequest> indexingRequests, final AtomicLong indexFailures) {
        // Adds the number of per-document errors from the bulk response. The counter accumulates
        // across all batches of one restore.
        indexFailures.addAndGet(this.messages.bulkIndexRequests(indexingRequests, true).errors().size());
    }

    public record Result(Result.Status status,
                         Instant restoredAt,
                         long restoredDocuments,
                         long filteredDocuments,
                         long indexFailures,
                         Duration duration) {
        public enum Status {
            COMPLETE,
            PARTIAL
        }

        public static Result create(final Instant restoredAt,
                                    final long restoredDocuments,
                                    final long filteredDocuments,
                                    final long indexFailures,
                                    final Duration duration) {
            // Status is derived from failures alone. For example, 0 failures gives COMPLETE and 3
            // failures gives PARTIAL, whatever the filtered count is.
            return new Result(indexFailures > 0 ? Status.PARTIAL : Status.COMPLETE, restoredAt, restoredDocuments, filteredDocuments, indexFailures, duration);
        }
    }
}
