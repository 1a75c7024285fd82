// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.engine;

import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.rest.ExecutionState;

import java.util.Map;
import java.util.Set;

/** With no search server configured, every query ends with an error and no results. */
public class NoSearchServerQueryBackend implements QueryBackend {
    @Override
    public QueryResult run(Query query, ExecutionState executionState) {
        final SearchError error = () -> "No search server configured: query <" + query.id() + "> was not run.";
        return new QueryResult(query, Map.of(), Set.of(error));
    }
}
