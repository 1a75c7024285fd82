// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.aggregation;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.events.processor.EventProcessorParameters;

import java.util.Set;

/** One run of an aggregation: its time range and streams. */
public record AggregationEventProcessorParameters(@JsonProperty("type") String type,
                                                  @JsonProperty("timerange") TimeRange timerange,
                                                  @JsonProperty("streams") Set<String> streams) implements EventProcessorParameters {
    public AggregationEventProcessorParameters {
        type = AggregationEventProcessorConfig.TYPE_NAME;
        streams = streams == null ? Set.of() : Set.copyOf(streams);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private TimeRange timerange;
        private Set<String> streams;

        public Builder timerange(TimeRange timerange) {
            this.timerange = timerange;
            return this;
        }

        public Builder streams(Set<String> streams) {
            this.streams = streams;
            return this;
        }

        public AggregationEventProcessorParameters build() {
            if (timerange == null) {
                throw new IllegalStateException("Missing required properties: timerange");
            }
            return new AggregationEventProcessorParameters(AggregationEventProcessorConfig.TYPE_NAME, timerange, streams);
        }
    }
}
