package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The body of a simulation: the message's fields and, optionally, the id of the input it is to come
 * from.
 */
@AutoValue
public abstract class IlluminateSimulationRequest {
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_INPUT_ID = "input_id";

    @JsonProperty(FIELD_MESSAGE)
    public abstract Map<String, Object> message();

    @Nullable
    @JsonProperty(FIELD_INPUT_ID)
    public abstract String inputId();

    @JsonCreator
    public static IlluminateSimulationRequest create(@JsonProperty(FIELD_MESSAGE) Map<String, Object> message,
                                                     @JsonProperty(FIELD_INPUT_ID) @Nullable String inputId) {
        return new AutoValue_IlluminateSimulationRequest(message, inputId);
    }
}
