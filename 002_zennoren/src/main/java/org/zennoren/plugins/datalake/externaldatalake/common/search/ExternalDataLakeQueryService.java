/*
 * Runs one external data lake query for a search job. query first finds the
 * ExternalDataLakeRowsList in the query whose id matches the search type id, to learn the
 * connection id, and picks the SQL service for that connection. It then builds a SELECT from the
 * request's stream id (the table id), fields, filters, limit and time range, and streams the
 * result pages into one shared row list. The progress listener hears started, then once per page
 * with a snapshot of all rows so far, then finished. Finished is reported on success, timeout or
 * failure inside the try block; it is not reported when either lookup throws NotFoundException.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.search;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.zennoren.plugins.datalake.common.timeout.QueryTimer;
import org.zennoren.plugins.datalake.common.timeout.exceptions.QueryTimeoutException;
import org.zennoren.plugins.datalake.externaldatalake.api.SqlQueryService;
import org.zennoren.plugins.datalake.externaldatalake.common.ExternalDataLakeServiceChooser;
import org.zennoren.plugins.datalake.externaldatalake.common.config.OCSFSchemaConstants;
import org.zennoren.plugins.datalake.externaldatalake.common.info.TableIdUtils;
import org.zennoren.plugins.datalake.externaldatalake.common.sql.ExternalDataLakeSQLBuilder;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.zennoren.plugins.datalake.iceberg.query.executionstats.ExecutionStats;
import org.zennoren.plugins.datalake.iceberg.query.progress.QueryProgressListener;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.errors.SimpleSearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.graylog2.database.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads rows of an external data lake table with SQL. The connection comes from the external rows
 * list of the query, the table from the request's stream id; the SQL query service is the one of
 * the connection's storage type. Failures come back as an ERROR result, a timeout as TIMEOUT with
 * the rows read so far.
 */
public class ExternalDataLakeQueryService implements DataLakeQueryService {
    private static final Logger LOG = LoggerFactory.getLogger(ExternalDataLakeQueryService.class);

    /**
     * Maps a connection id to the SqlQueryService for that connection's storage type, or to empty
     * when the id is unknown.
     */
    private final ExternalDataLakeServiceChooser serviceChooser;
    private final ExternalDataLakeSQLBuilder sqlBuilder;
    /**
     * Used only when the request sets no timeout of its own.
     */
    private final Duration defaultQueryTimeout;

    @Inject
    public ExternalDataLakeQueryService(ExternalDataLakeServiceChooser serviceChooser,
                                        ExternalDataLakeSQLBuilder sqlBuilder,
                                        @Named("data_lake_preview_query_timeout") Duration defaultQueryTimeout) {
        this.serviceChooser = serviceChooser;
        this.sqlBuilder = sqlBuilder;
        this.defaultQueryTimeout = defaultQueryTimeout;
    }

    @Override
    public DataLakeQueryResult query(DataLakeQueryRequest request, SearchJob searchJob, Query associatedSearchApiQuery,
                                     String associatedSearchTypeId, QueryProgressListener queryProgressListener) throws NotFoundException {
        // A search type qualifies only if it has this id and is an ExternalDataLakeRowsList. An id
        // that belongs to another kind of search type fails the same way as a missing id.
        final String dataLakeId = associatedSearchApiQuery.searchTypes().stream()
                .filter(searchType -> searchType.id().equals(associatedSearchTypeId))
                .filter(ExternalDataLakeRowsList.class::isInstance)
                .map(searchType -> ((ExternalDataLakeRowsList) searchType).dataLakeConnectionConfigurationId())
                .findFirst()
                .orElseThrow(() -> new NotFoundException("No external data lake search type <" + associatedSearchTypeId + "> in the query"));
        // Both lookups throw before onQueryStarted, so for an unknown search type or connection
        // the listener sees neither a start nor a finish.
        final SqlQueryService sqlQueryService = serviceChooser.chooseSqlQueryServiceFor(dataLakeId)
                .orElseThrow(() -> new NotFoundException("Unknown external data lake: " + dataLakeId));

        // The request timeout is read as seconds here: a timeout of 30 gives a 30-second limit.
        final QueryTimer queryTimer = new QueryTimer(request.timeout() != null ? Duration.ofSeconds(request.timeout()) : defaultQueryTimeout);
        // The page callback fills this list, and all three outcomes read it, so rows read before a
        // timeout or failure still reach the result.
        final List<DataLakeRow> rows = new ArrayList<>();
        queryProgressListener.onQueryStarted(searchJob);
        DataLakeQueryResult result;
        try {
            // Null fields and null field filters become empty collections, so the builder never
            // receives null for them. The timestamp column and its type come from the OCSF schema
            // constants.
            final String sql = sqlBuilder.buildSqlSelectQuery(
                    request.streamId(),
                    request.fields() == null ? List.of() : request.fields(),
                    request.retrievalFieldFilters() == null ? Set.of() : request.retrievalFieldFilters(),
                    request.operator(),
                    request.limit(),
                    OCSFSchemaConstants.TIMESTAMP_FIELD,
                    OCSFSchemaConstants.TIMESTAMP_FIELD_TYPE,
                    request.timerange());
            // The catalog name is taken from the stream id, which carries the table id. Each page
            // is appended, then the listener gets an immutable copy of all rows so far: pages of
            // 50 and 30 rows give snapshots of 50 and then 80 rows.
            sqlQueryService.query(dataLakeId, TableIdUtils.getCatalogNameFrom(request.streamId()), sql, queryTimer, page -> {
                rows.addAll(page);
                queryProgressListener.onProgressChanged(List.copyOf(rows));
            });
            // The timer is stopped in every branch, so the duration covers building the SQL and
            // reading every page up to the outcome.
            result = new DataLakeQueryResult(SearchJobStatus.DONE, List.copyOf(rows), new ExecutionStats().withDuration(queryTimer.stopAndProvideExecutionTimeInMs()));
        } catch (QueryTimeoutException e) {
            // This catch comes before the general one, so a timeout yields TIMEOUT with the
            // partial rows instead of ERROR.
            result = new DataLakeQueryResult(SearchJobStatus.TIMEOUT, List.copyOf(rows), new ExecutionStats().withDuration(queryTimer.stopAndProvideExecutionTimeInMs()));
        } catch (Exception e) {
            LOG.error("Error reading data from external data lake <{}>", dataLakeId, e);
            // String.valueOf turns a null exception message into the text "null", so the error
            // message is never null.
            result = new DataLakeQueryResult(SearchJobStatus.ERROR, List.copyOf(rows),
                    Set.of(new SimpleSearchError(String.valueOf(e.getMessage()), true)),
                    new ExecutionStats().withDuration(queryTimer.stopAndProvideExecutionTimeInMs()));
        }
        // The listener receives the same result object that is returned.
        queryProgressListener.onQueryFinished(searchJob, result);
        return result;
    }
}
