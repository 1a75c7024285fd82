// Stand-in for the host server's events search: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.search;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

/** A search of the events index: page, time range, query, filter and order. */
public record EventsSearchParameters(int page, int perPage, TimeRange timerange, String query, EventsSearchFilter filter,
                                     String sortBy, SortDirection sortDirection, String sortUnmappedType) {
    public enum SortDirection {
        ASC, DESC
    }

    public static Builder builder() {
        return new Builder().page(1).perPage(10).query("").filter(EventsSearchFilter.empty())
                .sortBy("timestamp").sortDirection(SortDirection.DESC);
    }

    public Builder toBuilder() {
        return new Builder().page(page).perPage(perPage).timerange(timerange).query(query).filter(filter)
                .sortBy(sortBy).sortDirection(sortDirection).sortUnmappedType(sortUnmappedType);
    }

    public static class Builder {
        private int page;
        private int perPage;
        private TimeRange timerange;
        private String query;
        private EventsSearchFilter filter;
        private String sortBy;
        private SortDirection sortDirection;
        private String sortUnmappedType;

        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public Builder perPage(int perPage) {
            this.perPage = perPage;
            return this;
        }

        public Builder timerange(TimeRange timerange) {
            this.timerange = timerange;
            return this;
        }

        public Builder query(String query) {
            this.query = query == null ? "" : query;
            return this;
        }

        public Builder filter(EventsSearchFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder sortBy(String sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public Builder sortDirection(SortDirection sortDirection) {
            this.sortDirection = sortDirection;
            return this;
        }

        public Builder sortUnmappedType(String sortUnmappedType) {
            this.sortUnmappedType = sortUnmappedType;
            return this;
        }

        public EventsSearchParameters build() {
            if (timerange == null) {
                throw new IllegalArgumentException("An events search needs a time range");
            }
            return new EventsSearchParameters(page, perPage, timerange, query, filter, sortBy, sortDirection, sortUnmappedType);
        }
    }
}
