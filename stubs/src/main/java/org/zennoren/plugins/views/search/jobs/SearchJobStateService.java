// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.jobs;

import jakarta.inject.Singleton;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.errors.SearchError;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the state of background search jobs by job id; the host stand-in keeps them in memory. */
@Singleton
public class SearchJobStateService {
    private final Map<String, SearchJobState> states = new ConcurrentHashMap<>();

    public SearchJobState create(SearchJobState state) {
        states.put(state.id(), state);
        return state;
    }

    public Optional<SearchJobState> get(String id) {
        return Optional.ofNullable(states.get(id));
    }

    /** Replaces the stored state of the job; false when the job is unknown. */
    public boolean update(SearchJobState state) {
        return states.replace(state.id(), state) != null;
    }

    public boolean changeProgress(String id, int progress) {
        return states.computeIfPresent(id, (k, s) -> s.toBuilder().progress(progress).build()) != null;
    }

    /** Sets the progress and the partial result; errors, when given, replace the stored ones. */
    public boolean changeProgress(String id, int progress, QueryResult partialResult, Set<SearchError> errors) {
        return states.computeIfPresent(id, (k, s) -> {
            final SearchJobState.Builder builder = s.toBuilder().progress(progress).result(partialResult);
            return (errors == null ? builder : builder.errors(errors)).build();
        }) != null;
    }
}
