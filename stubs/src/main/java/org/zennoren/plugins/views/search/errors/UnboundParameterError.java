// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.errors;

import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.elasticsearch.QueryParam;

import java.util.Set;

/** The query uses parameters that the search does not declare. */
public record UnboundParameterError(Query query, String parameterName, Set<QueryParam> allUnknownParameters) implements SearchError {
    @Override
    public String description() {
        return "Unbound required parameter used: " + parameterName;
    }
}
