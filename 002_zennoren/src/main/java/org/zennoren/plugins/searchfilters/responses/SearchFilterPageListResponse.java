/*
 * Wraps one page of stored search filters for a REST reply: the query, sort and order that were
 * asked for, the paging details, the total count and the filters on the page. Callers build it
 * only through the static create method, which passes its arguments straight to the implementing
 * constructor.
 */
package org.zennoren.plugins.searchfilters.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Collection;

import javax.annotation.Nullable;

import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.graylog2.database.PaginatedList;

/**
 * One page of search filters with the query, sort and order that produced it.
 */
@AutoValue
public abstract class SearchFilterPageListResponse {
    /**
     * Null when the list was requested without a query.
     */
    @JsonProperty(value = "query")
    @Nullable
    public abstract String query();

    @JsonProperty(value = "pagination")
    public abstract PaginatedList.PaginationInfo paginationInfo();

    /**
     * Total number of matches across all pages, kept apart from the size of this page's filters.
     */
    @JsonProperty(value = "total")
    public abstract long total();

    /**
     * Sort field and order as given by the caller; either one may be null.
     */
    @JsonProperty(value = "sort")
    @Nullable
    public abstract String sort();

    @JsonProperty(value = "order")
    @Nullable
    public abstract String order();

    /**
     * Only this page's filters; their count can be lower than total.
     */
    @JsonProperty(value = "filters")
    public abstract Collection<SearchFilter> filters();

    /**
     * Arguments map one-to-one, in the same order, to the accessors above.
     */
    public static SearchFilterPageListResponse create(@Nullable String query,
                                                      PaginatedList.PaginationInfo paginationInfo,
                                                      long total,
                                                      @Nullable String sort,
                                                      @Nullable String order,
                                                      Collection<SearchFilter> filters) {
        return new AutoValue_SearchFilterPageListResponse(query, paginationInfo, total, sort, order, filters);
    }
}
