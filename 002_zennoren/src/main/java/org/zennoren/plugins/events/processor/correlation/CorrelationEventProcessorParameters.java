/*
 * The parameters of one run of a correlation event definition, with the same JSON type
 * "correlation-v1" as its config. Builder.create() presets the type and a batch size of
 * DEFAULT_BATCH_SIZE, so JSON needs to supply only the timerange. toBuilder() copies an instance
 * into a builder, so a caller can change one property, such as the time range, and keep the rest.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.events.processor.EventProcessorParametersWithTimerange;

/**
 * One run of a correlation event definition: the time range whose source events it reads, and how
 * many of them each search batch holds.
 */
@AutoValue
@JsonTypeName(CorrelationEventProcessorConfig.TYPE_NAME)
@JsonDeserialize(builder = CorrelationEventProcessorParameters.Builder.class)
public abstract class CorrelationEventProcessorParameters implements EventProcessorParametersWithTimerange {
    private static final String FIELD_TIMERANGE = "timerange";
    private static final String FIELD_BATCH_SIZE = "batch_size";
    /** Source events read per search batch unless a run sets another size. */
    static final int DEFAULT_BATCH_SIZE = 500;

    @JsonProperty("type")
    @Override
    public abstract String type();

    /**
     * Required, with no default, so build() fails when no time range was set.
     */
    @JsonProperty(FIELD_TIMERANGE)
    @Override
    public abstract TimeRange timerange();

    /**
     * Taken as given, with no range check. The default of 500 applies only when batch_size is left
     * out.
     */
    @JsonProperty(FIELD_BATCH_SIZE)
    public abstract int batchSize();

    /**
     * Starts a builder holding all three current values, so build() on it alone reproduces an
     * equal instance.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // type and batchSize are preset here. A JSON value for either is applied afterwards
            // and wins.
            return new AutoValue_CorrelationEventProcessorParameters.Builder()
                    .type(CorrelationEventProcessorConfig.TYPE_NAME)
                    .batchSize(DEFAULT_BATCH_SIZE);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_TIMERANGE)
        public abstract Builder timerange(TimeRange timerange);

        @JsonProperty(FIELD_BATCH_SIZE)
        public abstract Builder batchSize(int batchSize);

        public abstract CorrelationEventProcessorParameters build();
    }
}
