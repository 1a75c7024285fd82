// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import java.util.Map;

/** A finished run of a search: the results by query id. */
public class SearchJob {
    private final Search search;
    private final String owner;
    private final Map<String, QueryResult> results;

    public SearchJob(Search search, String owner, Map<String, QueryResult> results) {
        this.search = search;
        this.owner = owner;
        this.results = results;
    }

    public Search getSearch() {
        return search;
    }

    public String getOwner() {
        return owner;
    }

    public Map<String, QueryResult> results() {
        return results;
    }
}
