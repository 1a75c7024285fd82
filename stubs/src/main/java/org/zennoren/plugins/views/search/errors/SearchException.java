// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.errors;

/** A search that cannot run, with the error that stops it. */
public class SearchException extends RuntimeException {
    private final SearchError error;

    public SearchException(SearchError error) {
        super(error.description());
        this.error = error;
    }

    public SearchError error() {
        return error;
    }
}
