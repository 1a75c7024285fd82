// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.events;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.database.filtering.AttributeFilter;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/** A page of events: filtered by attribute filters, sorted by one field. */
public record EventList(@JsonProperty("id") String id,
                        @JsonProperty("query") Optional<BackendQuery> query,
                        @JsonProperty("timerange") Optional<DerivedTimeRange> timerange,
                        @JsonProperty("streams") Set<String> streams,
                        @JsonProperty("attributes") List<AttributeFilter> attributes,
                        @JsonProperty("page") Optional<Integer> page,
                        @JsonProperty("per_page") Optional<Integer> perPage,
                        @JsonProperty("sort") Optional<SortConfig> sort) implements SearchType {
    public static final String NAME = "events";
    public static final SortConfig DEFAULT_SORT = new SortConfig("timestamp", Direction.DESC);

    public enum Direction {
        ASC, DESC
    }

    public record SortConfig(@JsonProperty("field") String field, @JsonProperty("direction") Direction direction) {
    }

    public EventList {
        query = query == null ? Optional.empty() : query;
        timerange = timerange == null ? Optional.empty() : timerange;
        streams = streams == null ? Set.of() : streams;
        attributes = attributes == null ? List.of() : List.copyOf(attributes);
        page = page == null ? Optional.empty() : page;
        perPage = perPage == null ? Optional.empty() : perPage;
        sort = sort == null ? Optional.empty() : sort;
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return NAME;
    }

    public SortConfig sortWithDefault() {
        return sort.orElse(DEFAULT_SORT);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).query(query.orElse(null)).timerange(timerange.orElse(null)).streams(streams)
                .attributes(attributes).page(page.orElse(null)).perPage(perPage.orElse(null)).sort(sort.orElse(null));
    }

    public static class Builder {
        private String id;
        private BackendQuery query;
        private DerivedTimeRange timerange;
        private Set<String> streams;
        private List<AttributeFilter> attributes;
        private Integer page;
        private Integer perPage;
        private SortConfig sort;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder query(BackendQuery query) {
            this.query = query;
            return this;
        }

        public Builder timerange(DerivedTimeRange timerange) {
            this.timerange = timerange;
            return this;
        }

        public Builder streams(Set<String> streams) {
            this.streams = streams;
            return this;
        }

        public Builder attributes(List<AttributeFilter> attributes) {
            this.attributes = attributes;
            return this;
        }

        public Builder page(Integer page) {
            this.page = page;
            return this;
        }

        public Builder perPage(Integer perPage) {
            this.perPage = perPage;
            return this;
        }

        public Builder sort(SortConfig sort) {
            this.sort = sort;
            return this;
        }

        public EventList build() {
            return new EventList(id, Optional.ofNullable(query), Optional.ofNullable(timerange), streams, attributes,
                    Optional.ofNullable(page), Optional.ofNullable(perPage), Optional.ofNullable(sort));
        }
    }

    /** The events of the page and the number of all events that matched. */
    public record Result(@JsonProperty("id") String id,
                         @JsonProperty("events") List<CommonEventSummary> events,
                         @JsonProperty("total_results") long totalResults) implements SearchType.Result {
        @Override
        @JsonProperty("type")
        public String type() {
            return NAME;
        }

        public Result withEvents(List<CommonEventSummary> events, long totalResults) {
            return new Result(id, events, totalResults);
        }
    }
}
