// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

import java.util.Map;
import java.util.Optional;

/** What a run overrides for all queries: time range, paging, and per search type state. */
public record ExecutionStateGlobalOverride(@JsonProperty("timerange") Optional<TimeRange> timerange,
                                           @JsonProperty("limit") Optional<Integer> limit,
                                           @JsonProperty("offset") Optional<Integer> offset,
                                           @JsonProperty("search_types") Map<String, SearchTypeExecutionState> searchTypes) {
    @JsonCreator
    public ExecutionStateGlobalOverride {
        timerange = timerange == null ? Optional.empty() : timerange;
        limit = limit == null ? Optional.empty() : limit;
        offset = offset == null ? Optional.empty() : offset;
        searchTypes = searchTypes == null ? Map.of() : searchTypes;
    }

    public static ExecutionStateGlobalOverride empty() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        final Builder builder = new Builder();
        builder.timerange = timerange;
        builder.limit = limit;
        builder.offset = offset;
        builder.searchTypes.putAll(searchTypes);
        return builder;
    }

    public static class Builder {
        private Optional<TimeRange> timerange = Optional.empty();
        private Optional<Integer> limit = Optional.empty();
        private Optional<Integer> offset = Optional.empty();
        private final ImmutableMap.Builder<String, SearchTypeExecutionState> searchTypes = ImmutableMap.builder();

        public Builder timerange(TimeRange timerange) {
            this.timerange = Optional.ofNullable(timerange);
            return this;
        }

        public Builder limit(int limit) {
            this.limit = Optional.of(limit);
            return this;
        }

        public Builder offset(int offset) {
            this.offset = Optional.of(offset);
            return this;
        }

        public ImmutableMap.Builder<String, SearchTypeExecutionState> searchTypesBuilder() {
            return searchTypes;
        }

        public ExecutionStateGlobalOverride build() {
            return new ExecutionStateGlobalOverride(timerange, limit, offset, searchTypes.buildKeepingLast());
        }
    }
}
