/*
 * Reads the Iceberg records that match a retrieval job's time range and field filters, turns each
 * into an indexable message, and bulk-indexes them into a retrieval index created for the job.
 * Both public entry points first resolve the active catalog and check that the table exists. They
 * then build the filter and create the target index before any record is read. retrieveAdHoc
 * returns the indexing successes, while retrieveArchive picks a sequential or a parallel path from
 * config and returns a timed result. The parallel path converts batches on a fork-join pool and
 * sends bulk requests from a cached thread pool, with a semaphore limiting how many run at once.
 */
package org.zennoren.plugins.datalake.archive;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.DataLakeRetrievalResult;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultService;
import org.zennoren.plugins.datalake.DataLakeRuntimeService;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilterFactory;
import org.zennoren.plugins.datalake.retrieval.AdHocDataLakeRetrievalOutcome;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOperation;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOutcome;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.IndexingSuccess;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.Tools;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-retrieval state in fields, so each call builds its own reader and outcome, and the
 * parallel path also builds its own executor.
 */
public class IcebergRetrievalOperation implements DataLakeRetrievalOperation {
    private static final Logger LOG = LoggerFactory.getLogger(IcebergRetrievalOperation.class);

    private final Messages messages;
    private final DataLakeReader.Factory dataLakeReaderFactory;
    private final DataLakeRetrievalResultService dataLakeRetrievalResultService;
    /**
     * Fetched once from the backend service in the constructor; batch sizes, the parallel flag,
     * in-flight limits and convert thread counts are all read from this object on each call.
     */
    private final DataLakeConfig config;
    private final RetrievalIndexService retrievalIndexService;
    private final DataLakeRuntimeService dataLakeRuntimeService;

    /**
     * Used by the sequential loops and by ConvertRecordsTask, so in the parallel path it is called
     * from fork-join worker threads.
     */
    private final RecordToIndexableMapper recordToIndexableMapper;

    @Inject
    public IcebergRetrievalOperation(Messages messages,
                                     DataLakeReader.Factory dataLakeReaderFactory,
                                     DataLakeRetrievalResultService dataLakeRetrievalResultService,
                                     DataLakeBackendService backendService,
                                     RetrievalIndexService retrievalIndexService,
                                     DataLakeRuntimeService dataLakeRuntimeService,
                                     RecordToIndexableMapper recordToIndexableMapper) {
        this.messages = messages;
        this.dataLakeReaderFactory = dataLakeReaderFactory;
        this.dataLakeRetrievalResultService = dataLakeRetrievalResultService;
        this.retrievalIndexService = retrievalIndexService;
        // Only the config is taken from the backend service; the service itself is not kept.
        this.config = backendService.getConfig();
        this.recordToIndexableMapper = recordToIndexableMapper;
        this.dataLakeRuntimeService = dataLakeRuntimeService;
    }

    /**
     * Combines the job's time range, inclusion type, field filters and operator into one filter.
     * Precondition: internalLakeJobData must be present, since get() is called on it directly;
     * both callers check this with orElseThrow beforehand.
     */
    private DataLakeFilter getDataLakeFilter(DataLakeRetrievalJob.Data data) {
        final var from = data.timestampFrom();
        final var to = data.timestampTo();
        final var inclusionType = data.internalLakeJobData().get().inclusionType();
        return DataLakeFilterFactory.create(from, to, inclusionType, data.retrievalFieldFilters(), data.operator());

    }

    @Override
    public List<IndexingSuccess> retrieveAdHoc(DataLakeRetrievalJob.Data data) {
        // Starts empty so that a failure before indexing begins leaves the caller with an empty
        // list rather than an exception.
        List<IndexingSuccess> adHocIndexingSuccess = List.of();
        try {
            // These checks throw IllegalArgumentException, which the catch below logs, so
            // retrieveAdHoc returns the empty list instead of propagating.
            final IcebergCatalog catalog = dataLakeRuntimeService.activeCatalog().orElseThrow(() -> new IllegalArgumentException("No active catalog - not executing retrieval operation."));
            final var internalJobData = data.internalLakeJobData().orElseThrow(() -> new IllegalArgumentException("Job Data must contain data for Iceberg retrievals."));
            final var tableIdentifier = internalJobData.tableIdentifier();
            if (!catalog.tableExists(tableIdentifier)) {
                throw new IllegalArgumentException(StringUtils.f("Table <%s> doesn't exist.", tableIdentifier));
            }

            var streamId = data.streamId();
            DataLakeFilter dataLakeFilter = getDataLakeFilter(data);
            // saturatedCast clamps the long setting to the int range, so a value above
            // Integer.MAX_VALUE becomes 2147483647 instead of wrapping to a negative size.
            final int batchSize = Ints.saturatedCast(config.retrievalBulkBatchSize());
            final var restoredAt = Instant.now();

            // The target index is created before any record is read, because every indexing
            // request is addressed to its name.
            var retrievalIndexResponse = retrievalIndexService.createRetrievalIndex(
                    restoredAt, streamId, dataLakeFilter, data.dataLakeId());

            final var dataLakeReader = dataLakeReaderFactory.create(catalog);

            // doRetrieveArchiveAdHoc catches its own read and indexing errors, so exceptions
            // reaching the catch below come from the setup steps above.
            adHocIndexingSuccess = doRetrieveArchiveAdHoc(dataLakeReader, tableIdentifier, retrievalIndexResponse, dataLakeFilter, batchSize, data.username());

        } catch (Exception initException) {
            LOG.error("Retrieval failed during initialization", initException);
        }

        // Returning messages that have already been retrieved.
        return adHocIndexingSuccess;
    }

    /**
     * Unlike retrieveAdHoc, a missing catalog, missing job data or missing table throws to the
     * caller, and IOException from reading propagates as declared.
     */
    @Override
    public DataLakeRetrievalResult retrieveArchive(DataLakeRetrievalJob.Data data, Consumer<Integer> progressCallback, JobExecutionContext ctx) throws IOException {
        final IcebergCatalog catalog = dataLakeRuntimeService.activeCatalog().orElseThrow(() -> new IllegalArgumentException("No active catalog - not executing retrieval operation."));

        final var internalJobData = data.internalLakeJobData().orElseThrow(() -> new IllegalArgumentException("Job Data must contain data for Iceberg retrievals."));
        final var tableIdentifier = internalJobData.tableIdentifier();
        if (!catalog.tableExists(tableIdentifier)) {
            throw new IllegalArgumentException(StringUtils.f("Table <%s> doesn't exist.", tableIdentifier));
        }

        var streamId = data.streamId();
        DataLakeFilter dataLakeFilter = getDataLakeFilter(data);
        final int batchSize = Ints.saturatedCast(config.retrievalBulkBatchSize());
        final var restoredAt = Instant.now();

        var retrievalIndexResponse = retrievalIndexService.createRetrievalIndex(
                restoredAt, streamId, dataLakeFilter, data.dataLakeId());

        // from and to come from the built filter rather than straight from the job data; here they
        // are used only in the log lines.
        final var from = dataLakeFilter.from();
        final var to = dataLakeFilter.to();
        final var archiveName = internalJobData.archiveName();

        final var dataLakeReader = dataLakeReaderFactory.create(catalog);

        // The config flag alone selects the path; both paths receive the same reader, filter,
        // index and batch size.
        if (config.parallelRetrievalEnabled()) {
            LOG.info(
                    "Starting parallel retrieval of archive <{}/{}> from {} to {} with batch size {}, and {} max in-flight bulk request(s)",
                    archiveName, streamId, from.atZone(ZoneOffset.UTC), to.atZone(ZoneOffset.UTC),
                    batchSize, config.retrievalInflightRequests()
            );

            return doRetrieveArchiveParallel(dataLakeReader, archiveName, tableIdentifier, retrievalIndexResponse, dataLakeFilter, batchSize, progressCallback, ctx, data.username());
        } else {
            LOG.info(
                    "Starting retrieval of archive <{}/{}> from {} to {} with batch size {}",
                    archiveName, streamId, from.atZone(ZoneOffset.UTC), to.atZone(ZoneOffset.UTC),
                    batchSize
            );

            return doRetrieveArchive(dataLakeReader, archiveName, tableIdentifier, retrievalIndexResponse, dataLakeFilter, batchSize, progressCallback, ctx, data.username());
        }
    }

    /**
     * Reads records one by one, indexes them in bulk batches of restoreBatchSize, and collects the
     * successes in an ad hoc outcome. With a batch size of 500 and 1200 matching records, the loop
     * sends two bulk requests of 500 and the final flush sends 200.
     */
    private List<IndexingSuccess> doRetrieveArchiveAdHoc(DataLakeReader dataLakeReader,
                                                         TableIdentifier tableIdentifier,
                                                         RetrievalIndexService.RetrievalIndexResponse retrievalIndexResponse,
                                                         DataLakeFilter dataLakeFilter,
                                                         int restoreBatchSize,
                                                         String username) {
        var dataLakeRetrievalOutcome = new AdHocDataLakeRetrievalOutcome();

        // Starts true and is set false only after every record has been indexed, so any exception
        // leaves the stored result marked as partial.
        boolean partiallyRetrieved = true;
        try (CloseableIterable<Record> records = dataLakeReader.readArchive(
                tableIdentifier,
                dataLakeFilter
        )) {
            List<IndexingRequest> indexingRequests = new ArrayList<>(restoreBatchSize);
            for (Record record : records) {
                indexingRequests.add(IndexingRequest.create(
                        retrievalIndexResponse.targetIndexName(),
                        recordToIndexableMapper.toIndexable(record)
                ));

                // With a batch size of 0, every record triggers its own bulk request.
                if (indexingRequests.size() >= restoreBatchSize) {
                    dataLakeRetrievalOutcome.update(bulkIndex(messages, indexingRequests));
                    // The same list is reused for the next batch, so it is cleared only after
                    // bulkIndex has returned.
                    indexingRequests.clear();
                }
            }

            // Flushes the last batch, which holds fewer than restoreBatchSize requests.
            if (!indexingRequests.isEmpty()) {
                dataLakeRetrievalOutcome.update(bulkIndex(messages, indexingRequests));
            }
            partiallyRetrieved = false;
        } catch (Exception e) {
            LOG.error("Retrieval stopped by exception during execution, reporting partial result", e);
        } finally {
            // Runs on both success and failure, so a result is recorded and the index range is
            // recalculated even when retrieval stopped part-way.
            addDataLakeRetrievalResult(
                    dataLakeRetrievalResultService,
                    retrievalIndexResponse,
                    dataLakeFilter.from(),
                    dataLakeFilter.to(),
                    dataLakeRetrievalOutcome,
                    partiallyRetrieved,
                    username
            );

            retrievalIndexService.recalculateIndexRange(retrievalIndexResponse);
        }

        // Holds only the successes from bulk requests that completed before any exception.
        return dataLakeRetrievalOutcome.successfullyRetrieved();
    }

    /**
     * Sequential retrieval: it reads, converts and indexes on the calling thread, reports progress
     * after each full batch, and checks for cancellation before each full batch is sent.
     */
    private DataLakeRetrievalResult doRetrieveArchive(DataLakeReader dataLakeReader,
                                                      String archiveName,
                                                      TableIdentifier tableIdentifier,
                                                      RetrievalIndexService.RetrievalIndexResponse retrievalIndexResponse,
                                                      DataLakeFilter dataLakeFilter,
                                                      int restoreBatchSize,
                                                      Consumer<Integer> progressCallback,
                                                      JobExecutionContext ctx,
                                                      String username) throws IOException {
        final var sw = Stopwatch.createStarted();

        // The row count is used only as the base of the progress percentage.
        final long estimatedRowCount = dataLakeReader.estimateTimeRange(archiveName, tableIdentifier, dataLakeFilter.icebergFilter()).rowCount();

        try (CloseableIterable<Record> records = dataLakeReader.readArchive(
                tableIdentifier,
                dataLakeFilter
        )) {
            var dataLakeRetrievalOutcome = new DataLakeRetrievalOutcome();

            List<IndexingRequest> indexingRequests = new ArrayList<>(restoreBatchSize);

            DataLakeRetrievalResult retrievalResult = null;
            for (Record record : records) {
                indexingRequests.add(IndexingRequest.create(
                        retrievalIndexResponse.targetIndexName(),
                        recordToIndexableMapper.toIndexable(record)
                ));

                // Cancellation is checked only once a batch is full. The requests in that batch
                // are not indexed, and the result is recorded as partial with the counts from
                // earlier batches.
                if (indexingRequests.size() >= restoreBatchSize) {
                    if (ctx.isCancelled()) {
                        // The range is recalculated before the result is built, matching the order
                        // of the normal finish below.
                        retrievalIndexService.recalculateIndexRange(retrievalIndexResponse);
                        retrievalResult = addDataLakeRetrievalResult(
                                dataLakeRetrievalResultService,
                                retrievalIndexResponse,
                                dataLakeFilter.from(),
                                dataLakeFilter.to(),
                                dataLakeRetrievalOutcome,
                                true,
                                username
                        );
                        return retrievalResult
                                .withDuration(sw.stop().elapsed());
                    }

                    dataLakeRetrievalOutcome.update(bulkIndex(messages, indexingRequests));
                    // Math.max keeps the base at least 1, so an estimated row count of 0 never
                    // becomes a zero base.
                    progressCallback.accept(Tools.percentageOfRounded(Math.max(estimatedRowCount, 1), dataLakeRetrievalOutcome.recordCount().get()));
                    indexingRequests.clear();
                }
            }

            // The final short batch is sent without a cancellation check.
            if (!indexingRequests.isEmpty()) {
                dataLakeRetrievalOutcome.update(bulkIndex(messages, indexingRequests));
            }

            // No retrieval ended prematurely
            if (dataLakeRetrievalOutcome.recordCount().get() > 0) {
                // Only a retrieval with at least one record goes through
                // addDataLakeRetrievalResult, which is given the result service. An empty
                // retrieval only builds a result with createDataLakeRetrievalResult, which is not
                // given it.
                retrievalResult = addDataLakeRetrievalResult(
                        dataLakeRetrievalResultService,
                        retrievalIndexResponse,
                        dataLakeFilter.from(),
                        dataLakeFilter.to(),
                        dataLakeRetrievalOutcome,
                        false,
                        username);

            } else {
                retrievalResult = createDataLakeRetrievalResult(
                        retrievalIndexResponse,
                        dataLakeFilter.from(),
                        dataLakeFilter.to(),
                        dataLakeRetrievalOutcome,
                        false,
                        username);
            }

            // By this point every bulk request has returned, because this path sends them one at a
            // time.
            retrievalIndexService.recalculateIndexRange(retrievalIndexResponse);

            // Reports 100 at the end whatever the estimate was, since the running percentage rests
            // on an estimate.
            progressCallback.accept(100);

            return retrievalResult
                    .withDuration(sw.stop().elapsed());
        }
    }

    /**
     * Parallel retrieval: the reading thread splits records into batches, converts each batch on
     * the fork-join pool and waits for it, then hands the bulk request to the executor once a
     * permit is free. As a result, up to inflightRequests bulk requests run while the next batch
     * is converted. The counts in the outcome are complete only after all permits have been taken
     * back.
     */
    private DataLakeRetrievalResult doRetrieveArchiveParallel(DataLakeReader dataLakeReader,
                                                              String archiveName,
                                                              TableIdentifier tableIdentifier,
                                                              RetrievalIndexService.RetrievalIndexResponse retrievalIndexResponse,
                                                              DataLakeFilter dataLakeFilter,
                                                              int restoreBatchSize,
                                                              Consumer<Integer> progressCallback,
                                                              JobExecutionContext ctx,
                                                              String username) throws IOException {
        final var sw = Stopwatch.createStarted();

        // Checked before any pool is created, because a limit below 1 would leave the first
        // acquire() waiting forever.
        final int inflightRequests = Ints.saturatedCast(config.retrievalInflightRequests());
        if (inflightRequests < 1) {
            throw new IllegalArgumentException("Max inflight bulk request size must be greater than zero.");
        }

        LOG.debug("Running parallel restore with up to {} inflight requests, batches up to {} messages",
                inflightRequests, restoreBatchSize);

        final long estimatedRowCount = dataLakeReader.estimateTimeRange(archiveName, tableIdentifier, dataLakeFilter.icebergFilter()).rowCount();

        // A cached pool creates threads on demand, named dl-retrieval-0, dl-retrieval-1 and so on;
        // the semaphore, not the pool, limits how many bulk tasks run at once.
        final ExecutorService bulkExecutor = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setNameFormat("dl-retrieval-%d")
                .build());

        // This may be the common pool, which shutdown() in the finally block does not affect.
        final ForkJoinPool forkJoinPool = getForkJoinPool();

        try (CloseableIterable<Record> records = dataLakeReader.readArchive(
                tableIdentifier,
                dataLakeFilter
        )) {
            // Shared by all bulk tasks, which update it and read its record count from executor
            // threads.
            var dataLakeRetrievalOutcome = new DataLakeRetrievalOutcome();

            // Each running bulk task holds one permit, so being able to take all inflightRequests
            // permits means no bulk task is still running.
            final var indexingConcurrency = new Semaphore(inflightRequests);
            // Each batch holds up to restoreBatchSize records, and the last may be shorter;
            // Guava's partition rejects a size below 1 with IllegalArgumentException.
            for (List<Record> batch : Iterables.partition(records, restoreBatchSize)) {
                // A new list is needed for every batch, because the previous one may still be in
                // use by a bulk task on the executor.
                List<IndexingRequest> indexingRequests = new ArrayList<>(restoreBatchSize);

                LOG.debug("Processing batch of {} records using fork-join pool", batch.size());
                // join() blocks the loop until the whole batch is converted. The subtask results
                // are joined in the same order as the sublists, so the indexables keep the
                // records' order.
                forkJoinPool.submit(new ConvertRecordsTask(dataLakeReader, batch))
                        .join()
                        .forEach(indexable -> {
                            LOG.trace("Adding indexable {} to bulk request", indexable);
                            indexingRequests.add(IndexingRequest.create(retrievalIndexResponse.targetIndexName(), indexable));
                        });

                // The user has requested the archive retrieval to stop, after this bulk request or fork-join task finishes
                if (ctx.isCancelled()) {
                    // Taking every permit waits for all bulk tasks already submitted, so the
                    // recorded counts are final. The batch just converted is dropped, and
                    // interrupts are ignored while waiting.
                    indexingConcurrency.acquireUninterruptibly(inflightRequests);
                    retrievalIndexService.recalculateIndexRange(retrievalIndexResponse);
                    final var retrievalResult = addDataLakeRetrievalResult(
                            dataLakeRetrievalResultService,
                            retrievalIndexResponse,
                            dataLakeFilter.from(),
                            dataLakeFilter.to(),
                            dataLakeRetrievalOutcome,
                            true,
                            username
                    );
                    return retrievalResult.withDuration(sw.stop().elapsed());
                }

                LOG.debug("Bulk indexing {} documents", indexingRequests.size());

                try {
                    final var bulkLatency = Stopwatch.createStarted();
                    // Blocks while inflightRequests bulk tasks are running; with a limit of 2, the
                    // third batch waits here until one of the first two releases its permit.
                    indexingConcurrency.acquire();
                    LOG.debug("Bulk index task finished, waited {} to submit another one", bulkLatency.stop().elapsed());
                    // The task captures this batch's own indexingRequests list, which nothing else
                    // changes after this point.
                    bulkExecutor.execute(() -> {
                        try {
                            dataLakeRetrievalOutcome.update(bulkIndex(messages, indexingRequests));
                            progressCallback.accept(Tools.percentageOfRounded(Math.max(estimatedRowCount, 1), dataLakeRetrievalOutcome.recordCount().get()));
                        } finally {
                            // The permit is released in finally, so a failing bulk request or
                            // progress callback still frees its slot; otherwise the final
                            // acquire(inflightRequests) would never return. The exception itself
                            // stays on the executor thread.
                            indexingConcurrency.release();
                        }
                    });
                } catch (InterruptedException e) {
                    // Thrown while waiting for a permit; the finally block below still shuts down
                    // both pools.
                    throw new RuntimeException(e);
                }
            }

            final var bulkLatency = Stopwatch.createStarted();
            try {
                // Waits for every outstanding bulk task by taking all permits back before the
                // outcome is read.
                indexingConcurrency.acquire(inflightRequests);
            } catch (InterruptedException e) {
                // Not much to do here
                LOG.debug("Interrupted while waiting for remaining bulk index operations to return, aborting.");
                // The interrupt flag is restored before the exception is rethrown, so callers can
                // still see the interrupt.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            LOG.debug("All bulk index task finished, waited {} for final requests", bulkLatency.stop().elapsed());

            final DataLakeRetrievalResult retrievalResult;

            // No retrieval ended prematurely
            if (dataLakeRetrievalOutcome.recordCount().get() > 0) {
                retrievalResult = addDataLakeRetrievalResult(
                        dataLakeRetrievalResultService,
                        retrievalIndexResponse,
                        dataLakeFilter.from(),
                        dataLakeFilter.to(),
                        dataLakeRetrievalOutcome,
                        false,
                        username);

            } else {
                retrievalResult = createDataLakeRetrievalResult(
                        retrievalIndexResponse,
                        dataLakeFilter.from(),
                        dataLakeFilter.to(),
                        dataLakeRetrievalOutcome,
                        false,
                        username);
            }

            // Runs only after all bulk tasks have finished, so the recalculated range covers every
            // indexed document.
            retrievalIndexService.recalculateIndexRange(retrievalIndexResponse);

            progressCallback.accept(100);
            return retrievalResult.withDuration(sw.stop().elapsed());
        } finally {
            // shutdown() does not wait; on the normal path all bulk tasks have already finished,
            // while after an exception running tasks may continue to completion.
            forkJoinPool.shutdown();
            bulkExecutor.shutdown();
        }
    }

    /**
     * Returns the common pool when convert threads are 0 or below, otherwise a new pool with that
     * many threads; for example, a setting of 4 gives a dedicated pool of 4 workers.
     */
    private ForkJoinPool getForkJoinPool() {
        if (config.parallelRetrievalEnabled()) {
            if (config.retrievalConvertThreads() <= 0) {
                LOG.debug("Using common fork-join pool.");
                return ForkJoinPool.commonPool();
            } else {
                LOG.debug("Using dedicated fork-join pool with {} threads.", config.retrievalConvertThreads());
                return new ForkJoinPool(Ints.saturatedCast(config.retrievalConvertThreads()));
            }
        } else {
            LOG.debug("Parallel retrieval disabled.");
            return ForkJoinPool.commonPool();
        }
    }

    /**
     * Inner class, so it reads the convert batch size from the enclosing config and converts with
     * the enclosing mapper.
     */
    private class ConvertRecordsTask extends RecursiveTask<List<Indexable>> {

        private final DataLakeReader dataLakeHouseReader;
        private final List<Record> batch;

        public ConvertRecordsTask(DataLakeReader dataLakeHouseReader, List<Record> batch) {
            this.dataLakeHouseReader = dataLakeHouseReader;
            this.batch = batch;
        }

        @Override
        protected List<Indexable> compute() {
            // Splits a batch larger than the convert batch size into sublists of at most that
            // size. For example, 1000 records with a convert size of 300 become subtasks of 300,
            // 300, 300 and 100, and each converts directly because none exceeds 300. A convert
            // size below 1 makes partition throw for any non-empty batch.
            if (batch.size() > config.retrievalConvertBatchSize()) {
                var tasks = StreamSupport.stream(
                                Iterables.partition(batch, Ints.saturatedCast(config.retrievalConvertBatchSize()))
                                        .spliterator(), false)
                        .map(records -> new ConvertRecordsTask(dataLakeHouseReader, records))
                        .toList();
                LOG.trace("Forking {} tasks to convert records", tasks.size());
                // invokeAll forks every subtask and waits for all of them, so each join afterwards
                // returns without blocking; flatMap keeps the sublists' order.
                return ForkJoinTask.invokeAll(tasks)
                        .stream()
                        .map(ForkJoinTask::join)
                        .flatMap(Collection::stream)
                        .toList();
            } else {
                LOG.trace("Task decomposed to {} records, converting to indexable", batch.size());
                return convert();
            }
        }

        /**
         * An IOException from the mapper is wrapped in RuntimeException, which ends the fork-join
         * task and is rethrown by join() in the parallel loop.
         */
        private List<Indexable> convert() {
            return batch.stream()
                    .map(record -> {
                        try {
                            LOG.trace("Converting record {}", record);
                            return recordToIndexableMapper.toIndexable(record);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .toList();
        }
    }

    @Override
    public DataLakeStorageType getDataLakeStorageType() {
        return DataLakeStorageType.ICEBERG;
    }
}
