// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.elasticsearch;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.engine.BackendQuery;

/** A Lucene-syntax query string. */
public record ElasticsearchQueryString(@JsonProperty("query_string") String queryString) implements BackendQuery {
    public static final String NAME = "elasticsearch";

    /** A null query string is the empty query. */
    public static ElasticsearchQueryString ofNullable(String queryString) {
        return new ElasticsearchQueryString(queryString == null ? "" : queryString);
    }

    public static ElasticsearchQueryString of(String queryString) {
        return new ElasticsearchQueryString(queryString);
    }
}
