/*
 * One input's state as a forwarder sends it: the ids of the input and the forwarder, the IOState
 * type, the metrics and an optional message. It has the same fields and JSON names as
 * ForwarderInputStateDto except for the requested state.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.forwarder.db.model.metrics.MetricDto;
import org.graylog2.plugin.IOState;
import org.mongojack.ObjectId;

/**
 * The state of one input as a forwarder reported it.
 */
@AutoValue
public abstract class ForwarderInputStateReportDto {
    @JsonProperty("input_id")
    @ObjectId
    public abstract String inputId();

    @JsonProperty("forwarder_id")
    @ObjectId
    public abstract String forwarderId();

    @JsonProperty("state")
    public abstract IOState.Type state();

    @JsonProperty("metrics")
    public abstract Set<MetricDto> metrics();

    @JsonProperty("state_message")
    @Nullable
    public abstract String stateMessage();

    public static Builder builder() {
        return new AutoValue_ForwarderInputStateReportDto.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder inputId(String inputId);

        public abstract Builder forwarderId(String forwarderId);

        public abstract Builder state(IOState.Type state);

        public abstract Builder metrics(Set<MetricDto> metrics);

        /**
         * The message is the only property that build() accepts as unset or null; the other four
         * are required.
         */
        public abstract Builder stateMessage(@Nullable String stateMessage);

        public abstract ForwarderInputStateReportDto build();
    }
}
