// Stand-in for the host server's OpenSearch 2 search backend: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.opensearch2.views;

import org.joda.time.DateTimeZone;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.QueryBuilder;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.QueryBuilders;
import org.zennoren.shaded.opensearch2.org.opensearch.search.builder.SearchSourceBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query's search types build for OpenSearch 2: one search request body per search type, each
 * a bool query that filters on the query's own part (query string, time range, streams), and a map
 * in which a handler keeps what it needs again when it reads its result.
 */
public class OSGeneratedQueryContext {
    private final QueryBuilder queryPart;
    private final DateTimeZone timezone;
    private final Map<String, SearchSourceBuilder> searchTypeQueries = new HashMap<>();
    private final Map<Object, Object> contextMap = new HashMap<>();

    public OSGeneratedQueryContext(QueryBuilder queryPart, DateTimeZone timezone) {
        this.queryPart = queryPart;
        this.timezone = timezone;
    }

    public SearchSourceBuilder searchSourceBuilder(SearchType searchType) {
        return searchTypeQueries.computeIfAbsent(searchType.id(),
                id -> new SearchSourceBuilder().query(QueryBuilders.boolQuery().filter(queryPart)));
    }

    public Map<Object, Object> contextMap() {
        return contextMap;
    }

    public DateTimeZone timezone() {
        return timezone;
    }
}
