// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.plugins.views.search.engine.BackendQuery;

import java.util.Set;

/** A query of a search: its query string, time range, streams and search types. */
public record Query(@JsonProperty("id") String id,
                    @JsonProperty("query") BackendQuery query,
                    @JsonProperty("timerange") TimeRange timerange,
                    @JsonProperty("streams") Set<String> streams,
                    @JsonProperty("search_types") Set<SearchType> searchTypes) {
    public Query {
        streams = streams == null ? Set.of() : streams;
        searchTypes = searchTypes == null ? Set.of() : searchTypes;
    }

    public Set<String> usedStreamIds() {
        return streams;
    }
}
