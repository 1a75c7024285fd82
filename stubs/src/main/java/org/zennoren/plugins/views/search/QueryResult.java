// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.errors.SearchError;

import java.util.Map;
import java.util.Set;

/** The results of one query, by search type id, and its errors. */
public record QueryResult(@JsonProperty("query") Query query,
                          @JsonProperty("search_types") Map<String, SearchType.Result> searchTypes,
                          @JsonProperty("errors") Set<SearchError> errors,
                          @JsonProperty("state") State state,
                          @JsonProperty("execution_stats") org.zennoren.plugins.views.search.engine.QueryExecutionStats executionStats) {
    /** A finished query: COMPLETED without errors, FAILED with them. */
    public QueryResult(Query query, Map<String, SearchType.Result> searchTypes, Set<SearchError> errors) {
        this(query, searchTypes, errors, errors == null || errors.isEmpty() ? State.COMPLETED : State.FAILED,
                org.zennoren.plugins.views.search.engine.QueryExecutionStats.empty());
    }

    public enum State {
        NOT_STARTED, INCOMPLETE, COMPLETED, FAILED
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Query query;
        private Map<String, SearchType.Result> searchTypes = Map.of();
        private Set<SearchError> errors = Set.of();
        private State state = State.COMPLETED;
        private org.zennoren.plugins.views.search.engine.QueryExecutionStats executionStats = org.zennoren.plugins.views.search.engine.QueryExecutionStats.empty();

        public Builder query(Query query) {
            this.query = query;
            return this;
        }

        public Builder searchTypes(Map<String, SearchType.Result> searchTypes) {
            this.searchTypes = searchTypes;
            return this;
        }

        public Builder errors(Set<SearchError> errors) {
            this.errors = errors;
            return this;
        }

        public Builder state(State state) {
            this.state = state;
            return this;
        }

        public Builder executionStats(org.zennoren.plugins.views.search.engine.QueryExecutionStats executionStats) {
            this.executionStats = executionStats;
            return this;
        }

        public QueryResult build() {
            return new QueryResult(query, searchTypes, errors, state, executionStats);
        }
    }
}
