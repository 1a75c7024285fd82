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
                                              @JsonProperty("execute_every_ms") long executeEveryMs,
                                              @JsonProperty("query_parameters") Set<java.util.Map<String, Object>> queryParameters,
                                              @JsonProperty("conditions") @jakarta.annotation.Nullable java.util.Map<String, Object> conditions,
                                              @JsonProperty("event_limit") int eventLimit,
                                              @JsonProperty("use_cron_scheduling") boolean useCronScheduling,
                                              @JsonProperty("cron_expression") @jakarta.annotation.Nullable String cronExpression,
                                              @JsonProperty("cron_timezone") @jakarta.annotation.Nullable String cronTimezone) implements EventProcessorConfig, org.zennoren.events.processor.SearchFilterableConfig {
    public static final String TYPE_NAME = "aggregation-v1";

    @Override
    public EventProcessorConfig updateFilters(List<UsedSearchFilter> filters) {
        return new AggregationEventProcessorConfig(type, query, filters, streams, streamCategories, groupBy, series, searchWithinMs, executeEveryMs,
                queryParameters, conditions, eventLimit, useCronScheduling, cronExpression, cronTimezone);
    }

    public AggregationEventProcessorConfig(String type, String query, List<UsedSearchFilter> filters, Set<String> streams,
                                           Set<String> streamCategories, List<String> groupBy, List<SeriesSpec> series,
                                           long searchWithinMs, long executeEveryMs) {
        this(type, query, filters, streams, streamCategories, groupBy, series, searchWithinMs, executeEveryMs,
                Set.of(), null, 0, false, null, null);
    }

    public AggregationEventProcessorConfig {
        type = TYPE_NAME;
        query = query == null ? "" : query;
        filters = filters == null ? List.of() : List.copyOf(filters);
        streams = streams == null ? Set.of() : Set.copyOf(streams);
        streamCategories = streamCategories == null ? Set.of() : Set.copyOf(streamCategories);
        groupBy = groupBy == null ? List.of() : List.copyOf(groupBy);
        series = series == null ? List.of() : List.copyOf(series);
        queryParameters = queryParameters == null ? Set.of() : Set.copyOf(queryParameters);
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
