/*
 * JSON-facing description of one input type, its key and display name; create() is both the
 * Jackson creator and the factory used in code.
 */
package org.zennoren.plugins.forwarder.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * An input type that can be added to an input profile.
 */
@JsonAutoDetect
@AutoValue
public abstract class InputTypeInfo {
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("name")
    public abstract String name();

    /**
     * Null for either argument throws NullPointerException from the constructor.
     */
    @JsonCreator
    public static InputTypeInfo create(@JsonProperty("type") String type, @JsonProperty("name") String name) {
        return new AutoValue_InputTypeInfo(type, name);
    }
}
