/*
 * Carries the time range of one anomaly event run, read from JSON by its builder. It uses the
 * config's type name anomaly-v1 both in its type annotation and as the type its builder presets.
 */
package org.zennoren.plugins.securityapp.anomaly.processor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.events.processor.EventProcessorParameters;

/**
 * The time range of one run: anomalies whose messages fall in it become events.
 */
@AutoValue
@JsonTypeName(AnomalyEventProcessorConfig.TYPE_NAME)
@JsonDeserialize(builder = AnomalyEventProcessorParameters.Builder.class)
public abstract class AnomalyEventProcessorParameters implements EventProcessorParameters {
    private static final String FIELD_TIMERANGE = "timerange";

    /**
     * The processor scrolls over exactly this range when it looks for anomaly messages.
     */
    @JsonProperty(FIELD_TIMERANGE)
    public abstract TimeRange timerange();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // type is set up front, so only timerange has to come from the caller or the JSON.
            return new AutoValue_AnomalyEventProcessorParameters.Builder().type(AnomalyEventProcessorConfig.TYPE_NAME);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_TIMERANGE)
        public abstract Builder timerange(TimeRange timerange);

        public abstract AnomalyEventProcessorParameters build();
    }
}
