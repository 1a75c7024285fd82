// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.SearchJob;

import java.util.Map;

/** A finished search job as the REST API returns it: owner, search id and the results by query id. */
public record SearchJobDTO(@JsonProperty("owner") String owner,
                           @JsonProperty("search_id") String searchId,
                           @JsonProperty("results") Map<String, QueryResult> results) {
    public static SearchJobDTO fromSearchJob(SearchJob searchJob) {
        return new SearchJobDTO(searchJob.getOwner(), searchJob.getSearch().id(), searchJob.results());
    }
}
