// Stand-in for the host server's search query field: the server that loads the plug-ins is not part of this project.
package org.graylog2.search;

public final class SearchQueryField {
    private SearchQueryField() {
    }

    /** The value type of a field that entity lists can search and sort on. */
    public enum Type {
        STRING, DATE
    }
}
