// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;

import java.util.Set;

/** A search as the REST API and saved files carry it. */
public record SearchDTO(@JsonProperty("id") String id,
                        @JsonProperty("queries") Set<Query> queries,
                        @JsonProperty("parameters") Set<Parameter> parameters,
                        @JsonProperty("owner") String owner) {
    public Search toSearch() {
        return new Search(id, queries, parameters, owner);
    }
}
