/*
 * Holds what is kept for one input on one forwarder. Jackson reads it through Builder: it starts
 * from Builder.create() and calls the setter annotated with each JSON field. Writes go through the
 * annotated accessors, so the shared constants keep the names the same in both directions.
 * toBuilder() copies a stored state so a caller can change single fields, such as the requested
 * state, and build a new value.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.forwarder.db.model.metrics.MetricDto;
import org.graylog2.plugin.IOState;
import org.mongojack.ObjectId;

/**
 * The last reported state of one input on one forwarder, and the state a user asked for, if any.
 */
@JsonDeserialize(builder = ForwarderInputStateDto.Builder.class)
@AutoValue
public abstract class ForwarderInputStateDto {
    /**
     * JSON and stored field names, used by both the accessors and the builder setters.
     */
    public static final String INPUT_ID = "input_id";
    public static final String FORWARDER_ID = "forwarder_id";
    public static final String STATE = "state";
    public static final String METRICS = "metrics";
    public static final String STATE_MESSAGE = "state_message";
    public static final String REQUESTED_STATE = "requested_state";

    @JsonProperty(INPUT_ID)
    @ObjectId
    public abstract String inputId();

    @JsonProperty(FORWARDER_ID)
    @ObjectId
    public abstract String forwarderId();

    @JsonProperty(STATE)
    public abstract IOState.Type state();

    /**
     * Required: an empty set builds, but a builder on which metrics was never set fails in
     * build().
     */
    @JsonProperty(METRICS)
    public abstract Set<MetricDto> metrics();

    /**
     * The only property besides requestedState that build() does not require; it may stay unset or
     * be null.
     */
    @JsonProperty(STATE_MESSAGE)
    @Nullable
    public abstract String stateMessage();

    // Left out while empty: a stored document has the field only while a request is pending.
    @JsonProperty(REQUESTED_STATE)
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public abstract Optional<IOState.Type> requestedState();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ForwarderInputStateDto.Builder();
        }

        @JsonProperty(INPUT_ID)
        @ObjectId
        public abstract Builder inputId(String inputId);

        @JsonProperty(FORWARDER_ID)
        @ObjectId
        public abstract Builder forwarderId(String forwarderId);

        @JsonProperty(STATE)
        public abstract Builder state(IOState.Type state);

        @JsonProperty(METRICS)
        public abstract Builder metrics(Set<MetricDto> metrics);

        @JsonProperty(STATE_MESSAGE)
        public abstract Builder stateMessage(@Nullable String stateMessage);

        /**
         * Takes the plain type and wraps it in the Optional; a builder on which this is never
         * called yields an empty requestedState().
         */
        @JsonProperty(REQUESTED_STATE)
        public abstract Builder requestedState(IOState.Type requestedState);

        public abstract ForwarderInputStateDto build();
    }
}
