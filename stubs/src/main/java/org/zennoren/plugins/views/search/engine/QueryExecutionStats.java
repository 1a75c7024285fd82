// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.engine;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;

/** How long a query ran and over which time range. */
public record QueryExecutionStats(@JsonProperty("duration") long duration,
                                  @JsonProperty("effective_timerange") AbsoluteRange effectiveTimeRange) {
    public static QueryExecutionStats empty() {
        return new QueryExecutionStats(0, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long duration;
        private AbsoluteRange effectiveTimeRange;

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder effectiveTimeRange(AbsoluteRange effectiveTimeRange) {
            this.effectiveTimeRange = effectiveTimeRange;
            return this;
        }

        public QueryExecutionStats build() {
            return new QueryExecutionStats(duration, effectiveTimeRange);
        }
    }
}
