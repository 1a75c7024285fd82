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
            results.put(query.id(), queryBackend.run(query, executionState));
        }
        return new SearchJob(search, searchUser.username(), results);
    }
}
