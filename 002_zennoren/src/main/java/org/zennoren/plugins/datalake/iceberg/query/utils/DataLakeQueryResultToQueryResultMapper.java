/*
 * Converts data lake rows into the search API's QueryResult. Every toResult overload ends in the
 * six-argument version, which looks up the search type in the query by id, turns its effective
 * time range into an AbsoluteRange, and builds one search type result holding the rows as message
 * summaries. The job status maps to a query state, and execution stats are filled only when data
 * lake stats are given.
 */
package org.zennoren.plugins.datalake.iceberg.query.utils;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.datalake.common.search.DataLakeSearchResult;
import org.zennoren.plugins.datalake.common.search.DataLakeSearchTypeResult;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.zennoren.plugins.datalake.iceberg.query.executionstats.ExecutionStats;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.QueryExecutionStats;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;

public class DataLakeQueryResultToQueryResultMapper {
    /**
     * Delegates with null stats, so the result carries QueryExecutionStats.empty().
     */
    public QueryResult toResult(List<DataLakeRow> rows, Query query, String searchTypeId, Set<SearchError> errors, SearchJobStatus searchJobStatus) {
        return toResult(rows, query, searchTypeId, errors, searchJobStatus, null);
    }

    /**
     * Unpacks rows, errors, status and stats from a finished query result.
     */
    public QueryResult toResult(DataLakeQueryResult dataLakeQueryResult, Query query, String searchTypeId) {
        return toResult(
                dataLakeQueryResult.rows(),
                query,
                searchTypeId,
                dataLakeQueryResult.errors(),
                dataLakeQueryResult.status(),
                dataLakeQueryResult.stats()
        );
    }

    public QueryResult toResult(List<DataLakeRow> rows,
                                Query query,
                                String searchTypeId,
                                Set<SearchError> errors,
                                SearchJobStatus searchJobStatus,
                                @Nullable ExecutionStats dataLakeExecutionStats) {
        // Runs before the rows are checked, so an unknown searchTypeId throws
        // IllegalStateException even when rows is null.
        TimeRange effectiveTimeRange = retrieveEffectiveTimeRange(searchTypeId, query);
        final AbsoluteRange absoluteEffectiveTimeRange = AbsoluteRange.create(effectiveTimeRange.getFrom(), effectiveTimeRange.getTo());
        // With null rows the searchTypes map is empty instead of holding a search type result,
        // which differs from the outcome for an empty list.
        return QueryResult.builder()
                .query(query)
                .errors(errors)
                .searchTypes(
                        rows != null ? Map.of(searchTypeId, rowsToSearchTypeResult(rows, searchTypeId, absoluteEffectiveTimeRange))
                                : Map.of()
                )
                .state(from(searchJobStatus))
                .executionStats(
                        dataLakeExecutionStats == null ? QueryExecutionStats.empty() :
                                createQueryExecutionStatsFrom(dataLakeExecutionStats.duration(), absoluteEffectiveTimeRange))
                .build();
    }

    /**
     * The stats carry only the duration taken from the data lake stats and the effective time
     * range; no other field is set here.
     */
    QueryExecutionStats createQueryExecutionStatsFrom(long duration, AbsoluteRange effectiveTimerange) {
        return QueryExecutionStats.builder()
                .duration(duration)
                .effectiveTimeRange(effectiveTimerange)
                .build();
    }

    /**
     * ERROR maps to FAILED, RUNNING to INCOMPLETE, and every other status, including DONE, to
     * COMPLETED.
     */
    QueryResult.State from(SearchJobStatus searchJobStatus) {
        final QueryResult.State state;
        switch (searchJobStatus) {
            case ERROR:
                state = QueryResult.State.FAILED;
                break;
            case RUNNING:
                state = QueryResult.State.INCOMPLETE;
                break;
            default:
                state = QueryResult.State.COMPLETED;
                break;
        }
        return state;
    }

    /**
     * totalResults is the number of rows passed in, not a count of all matches; each row's message
     * map gets an "id" through addId and is wrapped with a null first argument and the fixed
     * string "no-index".
     */
    SearchType.Result rowsToSearchTypeResult(List<DataLakeRow> rows, String searchTypeId, AbsoluteRange effectiveTimeRange) {
        return new DataLakeSearchTypeResult(DataLakeSearchResult.Builder
                .create()
                .id(searchTypeId)
                .effectiveTimerange(effectiveTimeRange)
                .totalResults(rows.size())
                .messages(
                        rows
                                .stream()
                                .map(DataLakeRow::dataLakeMessage)
                                .map(this::addId)
                                .map(map -> ResultMessageSummary.create(null, map, "no-index"))
                                .collect(Collectors.toList())
                )
                .build());
    }

    /**
     * Adds "id" attributes to the returned message payload by copying the value of "metadata.uid".
     * @param dataLakeRow the message payload retrieved from the search
     * @return a payload with an added "id" row if the row contained "metadata.uid" column; returns
     *         the original row otherwise
     */
    private Map<String, Object> addId(Map<String, Object> dataLakeRow) {
        // The row map is copied, not changed; an existing "id" entry is overwritten by the
        // "metadata.uid" value, and the copy is returned read-only.
        if (dataLakeRow.containsKey("metadata.uid")) {
            Map<String, Object> mapWithAdditionalId = new HashMap<>(dataLakeRow);
            mapWithAdditionalId.put("id", dataLakeRow.get("metadata.uid"));
            return Collections.unmodifiableMap(mapWithAdditionalId);
        } else {
            return dataLakeRow;
        }
    }

    private TimeRange retrieveEffectiveTimeRange(String searchTypeId, Query query) {
        // Takes the first search type whose id equals searchTypeId; the query's own
        // effectiveTimeRange then resolves the range for that type.
        final SearchType searchType = query.searchTypes().stream()
                .filter(sType -> searchTypeId.equals(sType.id()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        String.format(Locale.US, "Search type (id = %s) expected to be part of the query (id = %s), but was not present there.", searchTypeId, query.id()))
                );
        return query.effectiveTimeRange(searchType);
    }
}
