/*
 * Carries one request to move an input on a forwarder into a new state: the input's id, the
 * forwarder's id and the requested IOState type, each written to JSON under the name in its
 * JsonProperty.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.graylog2.plugin.IOState;
import org.mongojack.ObjectId;

/**
 * A user's request that a forwarder starts or stops one of its inputs.
 */
@AutoValue
public abstract class ForwarderInputStateChangeRequestDto {
    @JsonProperty("input_id")
    @ObjectId
    public abstract String inputId();

    @JsonProperty("forwarder_id")
    @ObjectId
    public abstract String forwarderId();

    @JsonProperty("requested_state")
    public abstract IOState.Type requestedState();

    /**
     * Start here to make one; build() fails if any of the three properties is unset, since none of
     * them is marked nullable.
     */
    public static Builder builder() {
        return new AutoValue_ForwarderInputStateChangeRequestDto.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder inputId(String inputId);

        public abstract Builder forwarderId(String forwarderId);

        public abstract Builder requestedState(IOState.Type requestedState);

        public abstract ForwarderInputStateChangeRequestDto build();
    }
}
