package org.zennoren.plugins.securityapp.sigma.processor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.events.processor.EventProcessorParametersWithTimerange;

/** One run of a Sigma event definition: the time range it searches and the messages per search batch. */
@JsonTypeName(SigmaEventProcessorConfig.TYPE_NAME)
public record SigmaEventProcessorParameters(@JsonProperty("type") String type,
                                            @JsonProperty("timerange") TimeRange timerange,
                                            @JsonProperty("batch_size") int batchSize) implements EventProcessorParametersWithTimerange {
    /** Messages read per search batch unless a run sets another size. */
    public static final int DEFAULT_BATCH_SIZE = 500;

    @JsonCreator
    public SigmaEventProcessorParameters {
        type = SigmaEventProcessorConfig.TYPE_NAME;
        if (timerange == null) {
            throw new IllegalStateException("Missing required properties: timerange");
        }
        batchSize = batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE;
    }

    public static SigmaEventProcessorParameters create(TimeRange timerange) {
        return new SigmaEventProcessorParameters(SigmaEventProcessorConfig.TYPE_NAME, timerange, DEFAULT_BATCH_SIZE);
    }
}
