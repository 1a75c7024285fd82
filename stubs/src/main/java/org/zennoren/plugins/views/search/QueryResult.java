// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.errors.SearchError;

import java.util.Map;
import java.util.Set;

/** The results of one query, by search type id, and its errors. */
public record QueryResult(@JsonProperty("query") Query query,
                          @JsonProperty("search_types") Map<String, SearchType.Result> searchTypes,
                          @JsonProperty("errors") Set<SearchError> errors) {
}
