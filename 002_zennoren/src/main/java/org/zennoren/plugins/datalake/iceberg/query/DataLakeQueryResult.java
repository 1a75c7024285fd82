package org.zennoren.plugins.datalake.iceberg.query;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.datalake.iceberg.query.executionstats.ExecutionStats;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;

/**
 * Wrapper for messages and their associated execution statistics. Messages are fully loaded into memory, so do not
 * use with unbounded retrievals.
 *
 * @param status status of the executed query
 * @param rows messages from executed query
 * @param errors errors that occurred during execution
 * @param stats execution statistics
 */
public record DataLakeQueryResult(
        @JsonProperty("status") SearchJobStatus status,
        @JsonProperty("messages") List<DataLakeRow> rows,
        @JsonProperty("errors") Set<SearchError> errors,
        @JsonProperty("stats") ExecutionStats stats) {
    /**
     * Shorthand for results without errors; errors becomes an empty set. Note that rows are
     * serialized under the name "messages".
     */
    public DataLakeQueryResult(
            SearchJobStatus status,
            List<DataLakeRow> rows,
            ExecutionStats stats) {
        this(status, rows, Set.of(), stats);
    }
}
