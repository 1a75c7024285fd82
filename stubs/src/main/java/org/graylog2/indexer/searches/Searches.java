// Stand-in for the host server's message search: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.searches;

import org.graylog2.indexer.results.SearchResult;

/** Searches messages on the search server; with none configured, a search fails. */
public class Searches {
    public SearchResult search(SearchesConfig config) {
        throw new IllegalStateException("No search server configured: query <" + config.query() + "> was not run.");
    }
}
