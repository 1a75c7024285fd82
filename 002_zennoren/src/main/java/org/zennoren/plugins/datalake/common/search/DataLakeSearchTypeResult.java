package org.zennoren.plugins.datalake.common.search;

import com.fasterxml.jackson.annotation.JsonValue;

import org.zennoren.plugins.views.search.SearchType;

/**
 * A Data Lake search result as the result of its search type. The host's search type results name
 * themselves with a plain string, the Data Lake result with an optional one; this carries the
 * result and is written as the result itself.
 */
public record DataLakeSearchTypeResult(@JsonValue DataLakeSearchResult result) implements SearchType.Result {
    @Override
    public String id() {
        return result.id();
    }

    @Override
    public String type() {
        return result.type();
    }

    @Override
    public String name() {
        return result.name().orElse(null);
    }
}
