// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import org.zennoren.plugins.views.search.elasticsearch.QueryParam;

import java.util.Set;
import java.util.stream.Collectors;

/** What a query string uses: the names of its parameters. */
public interface QueryMetadata {
    Set<String> usedParameterNames();

    default Set<QueryParam> usedParameters() {
        return usedParameterNames().stream().map(QueryParam::new).collect(Collectors.toSet());
    }
}
