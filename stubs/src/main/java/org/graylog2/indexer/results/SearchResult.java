// Stand-in for the host server's search results: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.results;

import java.util.List;

/** The messages a search found. */
public class SearchResult {
    private final List<ResultMessage> results;

    public SearchResult(List<ResultMessage> results) {
        this.results = results;
    }

    public List<ResultMessage> getResults() {
        return results;
    }
}
