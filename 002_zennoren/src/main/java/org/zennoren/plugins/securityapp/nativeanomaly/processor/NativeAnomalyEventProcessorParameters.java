/*
 * Holds the input of one run of a native anomaly definition: the time range to examine and the
 * batch size of its message searches. It is tagged with the config's type name, and Jackson builds
 * it through create(), which fills in that type and a default batch size.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.events.processor.EventProcessorParameters;

/**
 * One run of a native anomaly definition: the time range it looks at, and the batch size of its
 * message searches.
 */
@AutoValue
@JsonTypeName(NativeAnomalyEventProcessorConfig.TYPE_NAME)
@JsonDeserialize(builder = NativeAnomalyEventProcessorParameters.Builder.class)
public abstract class NativeAnomalyEventProcessorParameters implements EventProcessorParameters {
    private static final String FIELD_TIMERANGE = "timerange";
    private static final String FIELD_BATCH_SIZE = "batch_size";

    /**
     * Used whenever the JSON or the caller gives no batch size.
     */
    public static final int DEFAULT_BATCH_SIZE = 500;

    /**
     * Has no default, so build() fails unless a time range is set.
     */
    @JsonProperty(FIELD_TIMERANGE)
    public abstract TimeRange timerange();

    @JsonProperty(FIELD_BATCH_SIZE)
    public abstract int batchSize();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Only type and batchSize are preset; a given batch_size in the JSON replaces 500.
            return new AutoValue_NativeAnomalyEventProcessorParameters.Builder()
                    .type(NativeAnomalyEventProcessorConfig.TYPE_NAME)
                    .batchSize(DEFAULT_BATCH_SIZE);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_TIMERANGE)
        public abstract Builder timerange(TimeRange timerange);

        @JsonProperty(FIELD_BATCH_SIZE)
        public abstract Builder batchSize(int batchSize);

        public abstract NativeAnomalyEventProcessorParameters build();
    }
}
