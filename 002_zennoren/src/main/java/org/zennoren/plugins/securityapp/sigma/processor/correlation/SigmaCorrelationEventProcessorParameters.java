/*
 * Holds the parameters of one run of a Sigma correlation event definition: the time range to
 * search for source events and the number of events fetched per search batch. Jackson builds it
 * through the nested builder, whose create method fills in the type and a batch size of 500 before
 * any JSON values are applied.
 */
package org.zennoren.plugins.securityapp.sigma.processor.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.events.processor.EventProcessorParametersWithTimerange;

/**
 * One run of a Sigma correlation event definition: the time range whose source events it reads,
 * and how many of them each search batch holds.
 */
@AutoValue
@JsonTypeName(SigmaCorrelationEventProcessorConfig.TYPE_NAME)
@JsonDeserialize(builder = SigmaCorrelationEventProcessorParameters.Builder.class)
public abstract class SigmaCorrelationEventProcessorParameters implements EventProcessorParametersWithTimerange {
    /** Source events read per search batch unless a run sets another size. */
    static final int DEFAULT_BATCH_SIZE = 500;

    @JsonProperty("type")
    @Override
    public abstract String type();

    @JsonProperty("timerange")
    @Override
    public abstract TimeRange timerange();

    @JsonProperty("batch_size")
    public abstract int batchSize();

    /**
     * Returns a builder holding this instance's values, so a copy with only the time range or
     * batch size changed can be built.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // A JSON document without batch_size gets 500 here, but timerange has no default, so
            // build throws IllegalStateException when it was never set.
            return new AutoValue_SigmaCorrelationEventProcessorParameters.Builder()
                    .type(SigmaCorrelationEventProcessorConfig.TYPE_NAME)
                    .batchSize(DEFAULT_BATCH_SIZE);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("timerange")
        public abstract Builder timerange(TimeRange timerange);

        @JsonProperty("batch_size")
        public abstract Builder batchSize(int batchSize);

        public abstract SigmaCorrelationEventProcessorParameters build();
    }
}
