// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.engine;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;

import java.util.LinkedHashMap;
import java.util.Map;

/** Runs every query of a search for a user and waits for the results. */
public class SearchExecutor {
    private final SearchDomain searchDomain;
    private final QueryBackend queryBackend;

    /** The backends that plug-ins register, by the type name of the backend query they run. */
    @com.google.inject.Inject(optional = true)
    private Map<String, QueryBackend> queryBackends = Map.of();

    /** The validators that plug-ins register; a query they find errors in is not run. */
    @com.google.inject.Inject(optional = true)
    private java.util.Set<org.zennoren.plugins.views.search.engine.validation.SearchValidator> searchValidators = java.util.Set.of();

    @Inject
    public SearchExecutor(SearchDomain searchDomain, QueryBackend queryBackend) {
        this.searchDomain = searchDomain;
        this.queryBackend = queryBackend;
    }

    public SearchJob executeSync(String searchId, SearchUser searchUser, ExecutionState executionState) {
        final Search search = searchDomain.getForUser(searchId, searchUser)
                .orElseThrow(() -> new NotFoundException("No search found with id <" + searchId + ">."));
        return executeSync(search, searchUser, executionState);
    }

    public SearchJob executeSync(Search search, SearchUser searchUser, ExecutionState executionState) {
        final Map<String, QueryResult> results = new LinkedHashMap<>();
        for (Query query : search.queries()) {
            final java.util.Set<org.zennoren.plugins.views.search.errors.SearchError> errors = searchValidators.stream()
                    .flatMap(validator -> validator.validate(query, searchUser).stream())
                    .collect(java.util.stream.Collectors.toSet());
            results.put(query.id(), errors.isEmpty()
                    ? backendFor(query).run(query, executionState)
                    : new QueryResult(query, Map.of(), errors));
        }
        return new SearchJob(search, searchUser.username(), results);
    }

    /** The backend registered for the query's backend query type (its JSON type name), else the search server's. */
    private QueryBackend backendFor(Query query) {
        final com.fasterxml.jackson.annotation.JsonTypeName typeName = query.query() == null ? null
                : query.query().getClass().getAnnotation(com.fasterxml.jackson.annotation.JsonTypeName.class);
        return typeName == null ? queryBackend : queryBackends.getOrDefault(typeName.value(), queryBackend);
    }
}
