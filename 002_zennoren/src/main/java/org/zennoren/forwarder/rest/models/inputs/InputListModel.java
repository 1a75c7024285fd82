/*
 * Jackson-readable list of inputs under the "inputs" property, backed by the generated
 * AutoValue_InputListModel.
 */
package org.zennoren.forwarder.rest.models.inputs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@JsonAutoDetect
@AutoValue
public abstract class InputListModel {
    @JsonProperty("inputs")
    public abstract List<InputModel> inputs();

    /**
     * Jackson builds instances through this method. A missing or null "inputs" property ends in
     * the generated constructor's NullPointerException.
     */
    @JsonCreator
    public static InputListModel create(@JsonProperty("inputs") List<InputModel> inputs) {
        return new AutoValue_InputListModel(inputs);
    }
}
