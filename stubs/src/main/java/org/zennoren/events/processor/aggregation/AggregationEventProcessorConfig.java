// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.aggregation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

import java.util.List;
import java.util.Set;

/** An aggregation over the messages of some streams: query, filters, grouping, series, window and interval. */
@JsonTypeName(AggregationEventProcessorConfig.TYPE_NAME)
public record AggregationEventProcessorConfig(@JsonProperty("type") String type,
                                              @JsonProperty("query") String query,
                                              @JsonProperty("filters") List<UsedSearchFilter> filters,
                                              @JsonProperty("streams") Set<String> streams,
                                              @JsonProperty("stream_categories") Set<String> streamCategories,
                                              @JsonProperty("group_by") List<String> groupBy,
                                              @JsonProperty("series") List<SeriesSpec> series,
                                              @JsonProperty("search_within_ms") long searchWithinMs,
                                              @JsonProperty("execute_every_ms") long executeEveryMs) implements EventProcessorConfig {
    public static final String TYPE_NAME = "aggregation-v1";

    public AggregationEventProcessorConfig {
        type = TYPE_NAME;
        query = query == null ? "" : query;
        filters = filters == null ? List.of() : List.copyOf(filters);
        streams = streams == null ? Set.of() : Set.copyOf(streams);
        streamCategories = streamCategories == null ? Set.of() : Set.copyOf(streamCategories);
        groupBy = groupBy == null ? List.of() : List.copyOf(groupBy);
        series = series == null ? List.of() : List.copyOf(series);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String query;
        private List<UsedSearchFilter> filters;
        private Set<String> streams;
        private Set<String> streamCategories;
        private List<String> groupBy;
        private List<SeriesSpec> series;
        private long searchWithinMs;
        private long executeEveryMs;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder filters(List<UsedSearchFilter> filters) {
            this.filters = filters;
            return this;
        }

        public Builder streams(Set<String> streams) {
            this.streams = streams;
            return this;
        }

        public Builder streamCategories(Set<String> streamCategories) {
            this.streamCategories = streamCategories;
            return this;
        }

        public Builder groupBy(List<String> groupBy) {
            this.groupBy = groupBy;
            return this;
        }

        public Builder series(List<SeriesSpec> series) {
            this.series = series;
            return this;
        }

        public Builder searchWithinMs(long searchWithinMs) {
            this.searchWithinMs = searchWithinMs;
            return this;
        }

        public Builder executeEveryMs(long executeEveryMs) {
            this.executeEveryMs = executeEveryMs;
            return this;
        }

        public AggregationEventProcessorConfig build() {
            return new AggregationEventProcessorConfig(TYPE_NAME, query, filters, streams, streamCategories, groupBy,
                    series, searchWithinMs, executeEveryMs);
        }
    }
}
