// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.SearchJobIdentifier;
import org.zennoren.plugins.views.search.errors.SearchError;

import java.util.Set;

/** The stored state of a search job that runs in the background: status, progress, (partial) result and errors. */
public record SearchJobState(@JsonProperty("identifier") SearchJobIdentifier identifier,
                             @JsonProperty("query") Query query,
                             @JsonProperty("status") SearchJobStatus status,
                             @JsonProperty("progress") int progress,
                             @JsonProperty("result") QueryResult result,
                             @JsonProperty("errors") Set<SearchError> errors,
                             @JsonProperty("created_at") DateTime createdAt,
                             @JsonProperty("updated_at") DateTime updatedAt) {
    public SearchJobState {
        errors = errors == null ? Set.of() : Set.copyOf(errors);
    }

    public String id() {
        return identifier.id();
    }

    /** A job that has just started: RUNNING, no progress, no result. */
    public static SearchJobState createNewJob(SearchJobIdentifier identifier, Query query) {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        return new SearchJobState(identifier, query, SearchJobStatus.RUNNING, 0, null, Set.of(), now, now);
    }

    /** The job finished: DONE, 100%, with its result. */
    public static SearchJobState createDoneJobFrom(SearchJobState state, QueryResult result) {
        return state.toBuilder().status(SearchJobStatus.DONE).progress(100).result(result).build();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private final SearchJobIdentifier identifier;
        private final Query query;
        private final DateTime createdAt;
        private SearchJobStatus status;
        private int progress;
        private QueryResult result;
        private Set<SearchError> errors;

        private Builder(SearchJobState state) {
            this.identifier = state.identifier;
            this.query = state.query;
            this.createdAt = state.createdAt;
            this.status = state.status;
            this.progress = state.progress;
            this.result = state.result;
            this.errors = state.errors;
        }

        public Builder status(SearchJobStatus status) {
            this.status = status;
            return this;
        }

        public Builder progress(int progress) {
            this.progress = progress;
            return this;
        }

        public Builder result(QueryResult result) {
            this.result = result;
            return this;
        }

        public Builder errors(Set<SearchError> errors) {
            this.errors = errors;
            return this;
        }

        public SearchJobState build() {
            return new SearchJobState(identifier, query, status, progress, result, errors, createdAt, DateTime.now(DateTimeZone.UTC));
        }
    }
}
