/*
 * Jackson-readable input with an id and a title, backed by the generated AutoValue_InputModel.
 */
package org.zennoren.forwarder.rest.models.inputs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@JsonAutoDetect
@AutoValue
public abstract class InputModel {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    /**
     * Jackson reads both properties into this method. A missing id or title fails with a
     * NullPointerException from the generated constructor.
     */
    @JsonCreator
    public static InputModel create(@JsonProperty("id") String id, @JsonProperty("title") String title) {
        return new AutoValue_InputModel(id, title);
    }
}
