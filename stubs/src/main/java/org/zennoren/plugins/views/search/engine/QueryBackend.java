// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.engine;

import com.google.inject.ImplementedBy;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.rest.ExecutionState;

/** Runs one query on the search server. */
@ImplementedBy(NoSearchServerQueryBackend.class)
public interface QueryBackend {
    QueryResult run(Query query, ExecutionState executionState);
}
