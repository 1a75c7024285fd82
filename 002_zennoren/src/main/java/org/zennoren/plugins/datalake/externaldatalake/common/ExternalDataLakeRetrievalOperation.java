/*
 * Retrieves rows from an external data lake table and turns them into indexed messages. query
 * looks up the table's columns, builds a SQL select for the job's time range, filters and
 * operator, and streams the rows to a consumer. retrieveForInput gathers all mapped rows in
 * memory. retrieveAdHoc and retrieveArchive create a fresh retrieval index for the
 * subclass-supplied stream, bulk index rows in configured batches, record a retrieval result and
 * recalculate the index range. Every entry point requires the job data to carry the external lake
 * part.
 */
package org.zennoren.plugins.datalake.externaldatalake.common;

import com.google.common.base.Stopwatch;
import com.google.common.primitives.Ints;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.DataLakeRetrievalResult;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultService;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datalake.archive.RetrievalIndexService;
import org.zennoren.plugins.datalake.common.timeout.QueryTimer;
import org.zennoren.plugins.datalake.common.timeout.exceptions.QueryTimeoutException;
import org.zennoren.plugins.datalake.externaldatalake.api.SqlQueryService;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.Column;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaFetchException;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;
import org.zennoren.plugins.datalake.externaldatalake.common.info.TableIdUtils;
import org.zennoren.plugins.datalake.externaldatalake.common.sql.ExternalDataLakeSQLBuilder;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.zennoren.plugins.datalake.retrieval.AdHocDataLakeRetrievalOutcome;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalException;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOperation;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOutcome;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.IndexingSuccess;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExternalDataLakeRetrievalOperation implements DataLakeRetrievalOperation {
    private static final Logger LOG = LoggerFactory.getLogger(ExternalDataLakeRetrievalOperation.class);
    private final RetrievalIndexService retrievalIndexService;
    private final DataLakeConfig config;
    private final Messages messages;
    private final StreamService streamService;
    private final SqlQueryService sqlQueryService;
    private final SchemaService schemaService;
    private final ExternalDataLakeSQLBuilder sqlBuilder;
    /**
     * A new QueryTimer is built from this duration on every query call.
     */
    private final Duration defaultQueryTimeout;
    private final DataLakeRetrievalResultService dataLakeRetrievalResultService;
    private final DataRowToIndexableMapperFactory mapperFactory;

    protected ExternalDataLakeRetrievalOperation(
                                                 RetrievalIndexService retrievalIndexService,
                                                 DataLakeBackendService backendService,
                                                 StreamService streamService,
                                                 Messages messages,
                                                 SqlQueryService sqlQueryService,
                                                 SchemaService schemaService,
                                                 Duration defaultQueryTimeout,
                                                 ExternalDataLakeSQLBuilder sqlBuilder,
                                                 DataRowToIndexableMapperFactory mapperFactory,
                                                 DataLakeRetrievalResultService dataLakeRetrievalResultService) {
        this.retrievalIndexService = retrievalIndexService;
        this.config = backendService.getConfig();
        this.messages = messages;
        this.streamService = streamService;
        this.sqlQueryService = sqlQueryService;
        this.schemaService = schemaService;
        this.defaultQueryTimeout = defaultQueryTimeout;
        this.sqlBuilder = sqlBuilder;
        this.mapperFactory = mapperFactory;
        this.dataLakeRetrievalResultService = dataLakeRetrievalResultService;
    }

    /**
     * Gives the id of the stream that ad hoc and archive retrievals load and attach to messages.
     * An exception thrown here counts as an initialization failure for those retrievals.
     */
    protected abstract String getStreamId(String dataLakeId) throws Exception;

    protected void query(DataLakeRetrievalJob.Data data, Consumer<List<DataLakeRow>> dataLakeQueryResultConsumer) throws SQLException, QueryTimeoutException, SchemaFetchException {
        // The timer is local to this call, so no two queries share one.
        QueryTimer queryTimer = new QueryTimer(defaultQueryTimeout);

        // Jobs without external lake data fail here with IllegalArgumentException.
        DataLakeRetrievalJob.ExternalLakeJobData externalJobData = data.externalLakeJobData().orElseThrow(() -> new IllegalArgumentException("Job Data must contain data for external data lake retrievals."));
        final String tableIdentifier = externalJobData.table();
        // parts[0], parts[1] and parts[2] are passed as catalog, schema and table, so the split
        // must produce at least three parts.
        final String[] parts = TableIdUtils.splitToParts(tableIdentifier);
        // Every column the schema service returns is selected, by name only.
        List<Column> allColumnsFlattened = schemaService.showColumns(data.dataLakeId(), parts[0], parts[1], parts[2]);

        // The job's Instant bounds are turned into UTC DateTimes through epoch milliseconds, so
        // any sub-millisecond precision is dropped before the range reaches the SQL.
        String query = sqlBuilder.buildSqlSelectQuery(
                tableIdentifier,
                allColumnsFlattened.stream().map(Column::column).collect(Collectors.toList()),
                data.retrievalFieldFilters(),
                data.operator(),
                0,
                "time_dt",
                "timestamp",
                AbsoluteRange.create(new DateTime(data.timestampFrom().toEpochMilli(), DateTimeZone.UTC), new DateTime(data.timestampTo().toEpochMilli(), DateTimeZone.UTC))
        );
        // The catalog passed with the query is taken from the table identifier, and rows reach the
        // consumer one list at a time.
        sqlQueryService.query(data.dataLakeId(), TableIdUtils.getCatalogNameFrom(tableIdentifier), query, queryTimer, dataLakeQueryResultConsumer);
    }

    /**
     * Maps every row with a stream-less mapper and keeps all results in memory. Any failure,
     * including missing external data, is wrapped in DataLakeRetrievalException.
     */
    public List<Indexable> retrieveForInput(DataLakeRetrievalJob.Data data) throws DataLakeRetrievalException {
        try {
            var externalJobData = data.externalLakeJobData()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Job Data must contain data for external data lake retrievals."));
            final var tableIdentifier = externalJobData.table();
            var mapper = this.mapperFactory.create(data.dataLakeId(), tableIdentifier, null);
            List<Indexable> messages = new ArrayList<>();
            // Each incoming list is appended in full, so memory use grows with the size of the
            // whole result.
            query(data, rows -> {
                var indexables = rows.stream().map(mapper::toIndexable).toList();
                messages.addAll(indexables);
            });
            return messages;
        } catch (Exception e) {
            throw new DataLakeRetrievalException("External Data Lake messages retrieval failed", e);
        }
    }

    @Override
    public List<IndexingSuccess> retrieveAdHoc(DataLakeRetrievalJob.Data data) {
        try {
            DataLakeRetrievalJob.ExternalLakeJobData externalJobData = data.externalLakeJobData().orElseThrow(() -> new IllegalArgumentException("Job Data must contain data for external data lake retrievals."));
            final var restoredAt = Instant.now();
            final var stream = this.streamService.load(getStreamId(data.dataLakeId()));
            // A new retrieval index is created on every call, for this stream and the restore
            // time.
            final var retrievalIndexResponse = this.retrievalIndexService.createRetrievalIndex(restoredAt, stream.getId());
            final var dataLakeRetrievalOutcome = new AdHocDataLakeRetrievalOutcome();
            // Becomes false only after the query and the final flush both succeed, so the stored
            // result marks every interrupted run as partial.
            var partiallyRetrieved = true;
            try {
                // saturatedCast clamps the configured long into int range, for example 10000000000
                // becomes 2147483647. A batch size of 0 flushes every row on its own, and a
                // negative size makes the ArrayList constructor throw, which ends the run as
                // partial.
                final var restoreBatchSize = Ints.saturatedCast(this.config.retrievalBulkBatchSize());
                List<IndexingRequest> indexingRequests = new ArrayList<>(restoreBatchSize);

                final var tableIdentifier = externalJobData.table();
                var mapper = this.mapperFactory.create(data.dataLakeId(), tableIdentifier, stream);
                query(data, rows -> {
                    for (DataLakeRow record : rows) {
                        indexingRequests.add(IndexingRequest.create(retrievalIndexResponse.targetIndexName(), mapper.toIndexable(record)));

                        // The same list is flushed and cleared whenever it reaches the batch size.
                        // For example, batch size 1000 with 2500 rows gives two flushes of 1000
                        // here and one of 500 after the query.
                        if (indexingRequests.size() >= restoreBatchSize) {
                            dataLakeRetrievalOutcome.update(bulkIndex(this.messages, indexingRequests));
                            indexingRequests.clear();
                        }
                    }
                });

                // Flushes the rows left over after the last full batch.
                if (!indexingRequests.isEmpty()) {
                    dataLakeRetrievalOutcome.update(bulkIndex(this.messages, indexingRequests));
                }
                partiallyRetrieved = false;
            } catch (Exception e) {
                // failures while querying or indexing are reported as a partial result
                LOG.error("Retrieval stopped by exception during execution, reporting partial result", e);
            } finally {
                // Runs on success and on failure alike. An exception thrown while recording the
                // result or recalculating the range escapes to the outer catch, which returns an
                // empty list.
                addDataLakeRetrievalResult(this.dataLakeRetrievalResultService, retrievalIndexResponse, data.timestampFrom(), data.timestampTo(), dataLakeRetrievalOutcome, partiallyRetrieved, data.username());
                this.retrievalIndexService.recalculateIndexRange(retrievalIndexResponse);
            }

            // Returns what the outcome collected as successfully indexed across all flushes.
            return dataLakeRetrievalOutcome.successfullyRetrieved();
        } catch (Exception initException) {
            LOG.error("Retrieval failed during initialization", initException);
            return List.of();
        }
    }

    /**
     * Unchecked so it can be thrown out of the row-consumer lambda, since Consumer.accept declares
     * no checked exceptions; the catch below logs it like any other failure.
     */
    private static class JobCanceledException extends RuntimeException { }

    @Override
    public DataLakeRetrievalResult retrieveArchive(DataLakeRetrievalJob.Data data, Consumer<Integer> progressCallback, JobExecutionContext ctx) throws Exception {
        try {
            DataLakeRetrievalJob.ExternalLakeJobData externalJobData = data.externalLakeJobData().orElseThrow(() -> new IllegalArgumentException("Job Data must contain data for external data lake retrievals."));
            final var restoredAt = Instant.now();
            final var stream = this.streamService.load(getStreamId(data.dataLakeId()));
            final var retrievalIndexResponse = this.retrievalIndexService.createRetrievalIndex(restoredAt, stream.getId());
            final var dataLakeRetrievalOutcome = new DataLakeRetrievalOutcome();
            final var sw = Stopwatch.createStarted();
            var partiallyRetrieved = true;
            try {
                final var restoreBatchSize = Ints.saturatedCast(this.config.retrievalBulkBatchSize());
                List<IndexingRequest> indexingRequests = new ArrayList<>(restoreBatchSize);

                final var tableIdentifier = externalJobData.table();
                // Progress is measured against this fixed number instead of the table's real row
                // count.
                final var estimatedRowCount = 500;

                var mapper = this.mapperFactory.create(data.dataLakeId(), tableIdentifier, stream);
                query(data, rows -> {
                    for (DataLakeRow record : rows) {
                        indexingRequests.add(IndexingRequest.create(retrievalIndexResponse.targetIndexName(), mapper.toIndexable(record)));

                        if (indexingRequests.size() >= restoreBatchSize) {
                            // Cancellation is checked only when a full batch is ready, before that
                            // batch is indexed. A cancelled job therefore stops at a batch
                            // boundary, and the buffered rows and the final flush are skipped.
                            if (ctx.isCancelled()) {
                                throw new JobCanceledException();
                            }
                            dataLakeRetrievalOutcome.update(bulkIndex(this.messages, indexingRequests));
                            // Progress uses the outcome's running record count, so it is updated
                            // only after each full batch.
                            progressCallback.accept(Tools.percentageOfRounded(Math.max(estimatedRowCount, 1), dataLakeRetrievalOutcome.recordCount().get()));

                            indexingRequests.clear();
                        }
                    }
                });

                // The last partial batch is indexed without any cancellation check.
                if (!indexingRequests.isEmpty()) {
                    dataLakeRetrievalOutcome.update(bulkIndex(this.messages, indexingRequests));
                }
                partiallyRetrieved = false;
            } catch (Exception ex) {
                // failures while querying or indexing, including cancellation, are reported as a partial result
                LOG.error("Retrieval stopped by exception during execution, reporting partial result", ex);
            } finally {
                progressCallback.accept(100); // to make sure that progress is always fully reported
                // The range is recalculated after failure or cancellation too, so whatever was
                // written is covered.
                this.retrievalIndexService.recalculateIndexRange(retrievalIndexResponse);
            }

            // The result is recorded after the finally block, so it is stored only if
            // recalculation succeeded. The stopwatch, started before the try, is stopped after
            // recording, so the duration includes it.
            return addDataLakeRetrievalResult(this.dataLakeRetrievalResultService, retrievalIndexResponse, data.timestampFrom(), data.timestampTo(), dataLakeRetrievalOutcome, partiallyRetrieved, data.username())
                    .withDuration(sw.stop().elapsed());
        } catch (Exception initException) {
            LOG.error("Retrieval failed during initialization", initException);
            // Rethrown rather than swallowed, unlike in retrieveAdHoc, so the caller sees failures
            // from setup as well as from recording.
            throw initException;
        }
    }
}
