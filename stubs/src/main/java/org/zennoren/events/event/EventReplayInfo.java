// Stand-in for the host server's event model: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

/** The search that shows the messages behind an event: its time range, query, streams and filters. */
public record EventReplayInfo(@JsonProperty("timerange_start") DateTime timerangeStart,
                              @JsonProperty("timerange_end") DateTime timerangeEnd,
                              @JsonProperty("query") String query,
                              @JsonProperty("streams") Set<String> streams,
                              @JsonProperty("filters") List<UsedSearchFilter> filters) {
    @JsonCreator
    public EventReplayInfo {
        streams = streams == null ? Set.of() : streams;
        filters = filters == null ? List.of() : filters;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private DateTime timerangeStart;
        private DateTime timerangeEnd;
        private String query = "";
        private Set<String> streams = Set.of();
        private List<UsedSearchFilter> filters = List.of();

        public Builder timerangeStart(DateTime timerangeStart) {
            this.timerangeStart = timerangeStart;
            return this;
        }

        public Builder timerangeEnd(DateTime timerangeEnd) {
            this.timerangeEnd = timerangeEnd;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder streams(Set<String> streams) {
            this.streams = streams;
            return this;
        }

        public Builder filters(List<UsedSearchFilter> filters) {
            this.filters = filters;
            return this;
        }

        public EventReplayInfo build() {
            return new EventReplayInfo(timerangeStart, timerangeEnd, query, streams, filters);
        }
    }
}
