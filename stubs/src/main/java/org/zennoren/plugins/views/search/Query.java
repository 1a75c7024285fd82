// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.plugins.views.search.engine.BackendQuery;

import java.util.Set;

/** A query of a search: its query string, time range, streams and search types. */
public record Query(@JsonProperty("id") String id,
                    @JsonProperty("query") BackendQuery query,
                    @JsonProperty("timerange") TimeRange timerange,
                    @JsonProperty("streams") Set<String> streams,
                    @JsonProperty("search_types") Set<SearchType> searchTypes,
                    @JsonProperty("filters") java.util.List<org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter> filters) {
    public Query {
        streams = streams == null ? Set.of() : streams;
        searchTypes = searchTypes == null ? Set.of() : searchTypes;
        filters = filters == null ? java.util.List.of() : java.util.List.copyOf(filters);
    }

    public Query(String id, BackendQuery query, TimeRange timerange, Set<String> streams, Set<SearchType> searchTypes) {
        this(id, query, timerange, streams, searchTypes, java.util.List.of());
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).query(query).timerange(timerange).streams(streams).searchTypes(searchTypes).filters(filters);
    }

    public static class Builder {
        private String id;
        private BackendQuery query;
        private TimeRange timerange;
        private Set<String> streams;
        private Set<SearchType> searchTypes;
        private java.util.List<org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter> filters;

        public Builder filters(java.util.List<org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter> filters) {
            this.filters = filters;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder query(BackendQuery query) {
            this.query = query;
            return this;
        }

        public Builder timerange(TimeRange timerange) {
            this.timerange = timerange;
            return this;
        }

        public Builder streams(Set<String> streams) {
            this.streams = streams;
            return this;
        }

        public Builder searchTypes(Set<? extends SearchType> searchTypes) {
            this.searchTypes = searchTypes == null ? null : Set.copyOf(searchTypes);
            return this;
        }

        public Query build() {
            return new Query(id, query, timerange, streams, searchTypes, filters);
        }
    }

    /** The time range a search type runs over: its own, when it has one, else the query's. */
    public TimeRange effectiveTimeRange(SearchType searchType) {
        return searchType.timerange().map(org.zennoren.plugins.views.search.timeranges.DerivedTimeRange::value).orElse(timerange);
    }

    public Set<String> usedStreamIds() {
        return streams;
    }
}
