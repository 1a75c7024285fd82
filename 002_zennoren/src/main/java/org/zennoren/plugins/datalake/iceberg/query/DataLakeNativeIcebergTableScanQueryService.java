/*
 * Runs a data lake preview query against one stream's Iceberg table. It plans the files that match
 * a pushed-down filter expression, sorts the file scan tasks, reads them one at a time, re-checks
 * each record against the expression and the in-memory filters, and merges each file's rows into a
 * sorted page capped at the limit. A QueryTimer and thread interruption bound the work. Timeouts,
 * cancellations and read errors all return a result carrying the rows merged so far. Both public
 * entry points funnel into the private query method, and the interface entry point also reports
 * start, progress and finish to a QueryProgressListener.
 */
package org.zennoren.plugins.datalake.iceberg.query;

import com.google.common.collect.Streams;

import io.opentelemetry.instrumentation.annotations.WithSpan;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.expressions.Evaluator;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.types.Types;
import org.zennoren.plugins.datalake.common.timeout.QueryTimer;
import org.zennoren.plugins.datalake.common.timeout.exceptions.QueryTimeoutException;
import org.zennoren.plugins.datalake.iceberg.IcebergReaderFactory;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datalake.iceberg.filter.InMemoryFilter;
import org.zennoren.plugins.datalake.iceberg.query.executionstats.ExecutionStats;
import org.zennoren.plugins.datalake.iceberg.query.fields.IcebergRecordToRowMapper;
import org.zennoren.plugins.datalake.iceberg.query.progress.NoOpQueryProgressListener;
import org.zennoren.plugins.datalake.iceberg.query.progress.QueryProgressListener;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datalake.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datalake.iceberg.query.request.SingleMessageQueryRequest;
import org.zennoren.plugins.datalake.iceberg.query.utils.CancellationDiscoveryUtils;
import org.zennoren.plugins.datalake.iceberg.query.utils.DataLakePreviewFilterExpressionCreator;
import org.zennoren.plugins.datalake.iceberg.query.utils.FileScanTaskUtils;
import org.zennoren.plugins.datalake.iceberg.query.utils.PageMerger;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.errors.SimpleSearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.graylog2.database.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Named(DataLakeNativeIcebergTableScanQueryService.DATA_LAKE_NATIVE_ICEBERG_QUERY_SERVICE)
public class DataLakeNativeIcebergTableScanQueryService implements DataLakeQueryService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeNativeIcebergTableScanQueryService.class);
    /**
     * Used as the log message for read failures; the error placed in the result carries the
     * exception's own message instead.
     */
    static final String DATA_LAKE_READ_ERR_MSG = "Error reading data from Data Lake";
    public static final String DATA_LAKE_NATIVE_ICEBERG_QUERY_SERVICE = "DataLakeNativeIcebergTableScanQueryService";

    private final DataLakeStreamTableProvider streamTableProvider;
    private final IcebergRecordToRowMapper recordToRowMapper;
    private final DataLakePreviewFilterExpressionCreator filterExpressionCreator;
    private final FileScanTaskUtils fileScanTaskUtils;
    private final PageMerger pageMerger;
    /**
     * Used when a request carries no timeout override; injected under the
     * data_lake_preview_query_timeout name.
     */
    private final Duration defaultQueryTimeout;

    @Inject
    public DataLakeNativeIcebergTableScanQueryService(
            DataLakeStreamTableProvider streamTableProvider,
            IcebergRecordToRowMapper recordToRowMapper,
            FileScanTaskUtils fileScanTaskUtils,
            DataLakePreviewFilterExpressionCreator filterExpressionCreator,
            PageMerger pageMerger,
            @Named("data_lake_preview_query_timeout") Duration defaultQueryTimeout) {
        this.streamTableProvider = streamTableProvider;
        this.recordToRowMapper = recordToRowMapper;
        this.fileScanTaskUtils = fileScanTaskUtils;
        this.filterExpressionCreator = filterExpressionCreator;
        this.pageMerger = pageMerger;
        this.defaultQueryTimeout = defaultQueryTimeout;
    }

    @WithSpan
    public DataLakeQueryResult query(SingleMessageQueryRequest request) throws NotFoundException {
        // Single-message lookup: no field list with extractAllFields true, a limit of 1, no
        // search-after cursor, and progress sent to a no-op listener.
        return query(
                request.streamId(),
                filterExpressionCreator.prepareDataLakeFilter(request),
                List.of(),
                true,
                1,
                request.timeout(),
                null,
                new NoOpQueryProgressListener());
    }

    @WithSpan
    @Override
    public DataLakeQueryResult query(DataLakeQueryRequest request,
                                     SearchJob searchJob,
                                     Query associatedSearchApiQuery,
                                     String associatedSearchTypeId,
                                     QueryProgressListener queryProgressListener) throws NotFoundException {
        // Catches anything the private query lets escape, such as NotFoundException for an unknown
        // stream or a failure while preparing the filter, and turns it into an ERROR result with
        // no rows; onQueryFinished is called on both the success and failure paths.
        try {
            queryProgressListener.onQueryStarted(searchJob);
            final DataLakeQueryResult result = query(
                    request.streamId(),
                    filterExpressionCreator.prepareDataLakeFilter(request),
                    request.fields(),
                    false,
                    request.limit(),
                    request.timeout(),
                    request.searchAfter(),
                    queryProgressListener);
            queryProgressListener.onQueryFinished(searchJob, result);
            return result;
        } catch (Exception ex) {
            LOG.error(DATA_LAKE_READ_ERR_MSG, ex);
            final DataLakeQueryResult result = new DataLakeQueryResult(
                    SearchJobStatus.ERROR,
                    List.of(),
                    Set.of(new SimpleSearchError(ex.getMessage(), true)),
                    new ExecutionStats());
            queryProgressListener.onQueryFinished(searchJob, result);
            return result;
        }
    }

    /**
     * A null timeoutOverrideInSeconds falls back to defaultQueryTimeout. rows is reassigned after
     * each file is merged, so the catch blocks return whatever the last completed merge produced.
     */
    private DataLakeQueryResult query(String streamId,
                                      DataLakeFilter dataLakeFilter,
                                      List<String> fields,
                                      boolean extractAllFields,
                                      int limit,
                                      Long timeoutOverrideInSeconds,
                                      SearchAfter searchAfter,
                                      QueryProgressListener queryProgressListener) throws NotFoundException {
        // The timer starts before the table lookup and file planning, so the reported duration and
        // the timeout both include them.
        final QueryTimer queryTimer = new QueryTimer(timeoutOverrideInSeconds != null ?
                Duration.ofSeconds(timeoutOverrideInSeconds) :
                defaultQueryTimeout);
        List<DataLakeRow> rows = new ArrayList<>();
        final ExecutionStats executionStats = new ExecutionStats();

        // This lookup and prepareExpression sit outside the try, so a NotFoundException or
        // preparation failure propagates to the caller instead of becoming an ERROR result here.
        final Table icebergTableForStream = streamTableProvider.getTableFor(streamId);
        final Expression icebergFilterExpression = filterExpressionCreator.prepareExpression(dataLakeFilter, searchAfter);
        final Set<InMemoryFilter> inMemoryFilters = dataLakeFilter.inMemoryFilters();

        // planFiles uses the expression to prune whole files from table metadata; the planned
        // iterable is closed when the block exits, including on the early returns.
        try (CloseableIterable<FileScanTask> fileScanTasks = icebergTableForStream
                .newScan()
                .filter(icebergFilterExpression)
                .planFiles()) {
            final Comparator<FileScanTask> fileScanTaskComparator = fileScanTaskUtils.getFileScanTaskComparator();
            final Comparator<DataLakeRow> dataLakeRowComparator = fileScanTaskUtils.getRowComparator();
            // All tasks are materialised and sorted up front, because both the early stop and
            // progress reporting below assume files arrive in comparator order.
            final List<FileScanTask> sortedFileScanTasks = Streams
                    .stream(fileScanTasks)
                    .sorted(fileScanTaskComparator)
                    .toList();
            FileScanTask previousScanTask = null;
            executionStats.setFilesMatchingFilterExpression(sortedFileScanTasks.size());

            for (final FileScanTask currentScanTask : sortedFileScanTasks) {
                // Early stop: once limit rows are held, the first file that sorts strictly after
                // the last file opened ends the scan with DONE. Files that compare equal are still
                // read and merged, e.g. with limit 50 and 50 rows held after file A, a file B with
                // compare(B, A) > 0 returns immediately, while compare == 0 keeps reading.
                if (rows.size() >= limit && previousScanTask != null) {
                    final int compare = fileScanTaskComparator.compare(currentScanTask, previousScanTask);
                    if (compare > 0) {
                        // Limit reached and this file sorts after the files already read
                        return new DataLakeQueryResult(
                                SearchJobStatus.DONE,
                                rows,
                                executionStats.withDuration(queryTimer.stopAndProvideExecutionTimeInMs()));
                    }
                }

                // Progress is published only when crossing into a later-sorting file, so rows from
                // a run of equal-comparing files are reported together.
                if (previousScanTask != null) {
                    final int compare = fileScanTaskComparator.compare(currentScanTask, previousScanTask);
                    if (compare > 0) {
                        // Moving on to a file that sorts after the previous one, report the rows so far
                        queryProgressListener.onProgressChanged(rows);
                    }
                }

                // The timeout is checked before each file is opened and again after it opens; the
                // QueryTimeoutException handler below returns TIMEOUT with the rows merged so far.
                queryTimer.checkIfTimeoutExceeded();
                try (final CloseableIterable<GenericRecord> records = IcebergReaderFactory.openIcebergFile(
                        icebergTableForStream,
                        currentScanTask.schema(),
                        currentScanTask)) {
                    // Set as soon as the file opens, so the next iteration compares against the
                    // last file actually opened, even if reading this one then fails.
                    previousScanTask = currentScanTask;
                    executionStats.newFileOpened(currentScanTask);

                    // Thrown InterruptedException lands in the Throwable handler, where
                    // CancellationDiscoveryUtils decides whether it counts as a cancellation.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    queryTimer.checkIfTimeoutExceeded();

                    // Rows from this file are also capped at limit, so a large file never yields
                    // more rows than the page can hold.
                    final List<DataLakeRow> currentScanRows = icebergIterableToRows(
                            fields,
                            extractAllFields,
                            records,
                            currentScanTask.schema().asStruct(),
                            icebergFilterExpression,
                            inMemoryFilters,
                            dataLakeFilter.operator(),
                            limit,
                            executionStats);

                    // The merged page replaces rows, keeping its order defined by the row
                    // comparator.
                    rows = pageMerger.mergeSortAndLimitPages(
                            rows,
                            currentScanRows,
                            dataLakeRowComparator,
                            limit);

                    // If takeWhile stopped the record stream on interrupt, the partial rows have
                    // already been merged; this check then ends the scan so the cancellation path
                    // returns them.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                }
            }
        } catch (QueryTimeoutException qtex) {
            // Clears the thread's interrupt flag so the thread is not left interrupted after the
            // result is returned.
            Thread.interrupted();
            LOG.info("Data Lake Preview execution timeout");
            return new DataLakeQueryResult(
                    SearchJobStatus.TIMEOUT,
                    rows,
                    executionStats.withDuration(queryTimer.stopAndProvideExecutionTimeInMs()));
        } catch (Throwable ex) {
            // Clears the interrupt flag first, then distinguishes a cancellation (CANCELLED) from
            // a genuine read failure (ERROR); both return the rows merged so far.
            Thread.interrupted();
            if (CancellationDiscoveryUtils.isCancellationException(ex)) {
                LOG.info("Data Lake Preview execution cancelled");
                return new DataLakeQueryResult(
                        SearchJobStatus.CANCELLED,
                        rows,
                        executionStats.withDuration(queryTimer.stopAndProvideExecutionTimeInMs()));
            } else {
                LOG.error(DATA_LAKE_READ_ERR_MSG, ex);
                return new DataLakeQueryResult(
                        SearchJobStatus.ERROR,
                        rows,
                        Set.of(new SimpleSearchError(ex.getMessage(), true)),
                        executionStats.withDuration(queryTimer.stopAndProvideExecutionTimeInMs()));
            }
        }

        // Reached only when every planned file was read without hitting the early stop.
        return new DataLakeQueryResult(
                SearchJobStatus.DONE,
                rows,
                executionStats.withDuration(queryTimer.stopAndProvideExecutionTimeInMs()));
    }

    /**
     * Streams records lazily: it stops as soon as the thread is interrupted, counts every record
     * that reaches the Evaluator, and keeps those matching the Iceberg expression, which is
     * re-applied per record because planning only prunes whole files. Next come the in-memory
     * filters, combined with allMatch for AND and anyMatch for any other operator; an empty set
     * passes everything. Only the survivors are mapped, and limit stops pulling records once that
     * many rows exist, so the filtered-record count covers only the records actually read.
     */
    @WithSpan
    private List<DataLakeRow> icebergIterableToRows(List<String> fields,
                                                    boolean extractAllFields,
                                                    CloseableIterable<? extends org.apache.iceberg.data.Record> iterable,
                                                    Types.StructType currentScanTaskSchema,
                                                    Expression filterExpression,
                                                    Set<InMemoryFilter> inMemoryFilters,
                                                    RetrievalFilter.Operator operator,
                                                    int limit,
                                                    ExecutionStats executionStats) {
        // The Evaluator is given a wrapped record so it sees values in Iceberg's internal
        // representation for this file's schema.
        final InternalRecordWrapper recordWrapper = new InternalRecordWrapper(currentScanTaskSchema);
        final Evaluator evaluator = new Evaluator(currentScanTaskSchema, filterExpression);

        return Streams.stream(iterable)
                .takeWhile(record -> !Thread.currentThread().isInterrupted())
                .filter(record -> {
                    executionStats.newRecordFiltered();
                    return evaluator.eval(recordWrapper.wrap(record));
                })
                .filter(record -> inMemoryFilters.isEmpty() || (operator == RetrievalFilter.Operator.AND ?
                        inMemoryFilters.stream().allMatch(f -> f.filter(record)) :
                        inMemoryFilters.stream().anyMatch(f -> f.filter(record))))
                .map(record -> recordToRowMapper.map(record, extractAllFields, fields))
                .limit(limit)
                .toList();
    }
}
