// Stand-in for the host server's input status record: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs.persistence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The state data stored for one input. */
public final class InputStatusRecord {
    private final String inputId;
    private final InputStateData inputStateData;

    @JsonCreator
    public InputStatusRecord(@JsonProperty("_id") String inputId,
                             @JsonProperty("input_state_data") InputStateData inputStateData) {
        this.inputId = inputId;
        this.inputStateData = inputStateData;
    }

    @JsonProperty("_id")
    public String inputId() {
        return inputId;
    }

    @JsonProperty("input_state_data")
    public InputStateData inputStateData() {
        return inputStateData;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String inputId;
        private InputStateData inputStateData;

        public Builder inputId(String inputId) {
            this.inputId = inputId;
            return this;
        }

        public Builder inputStateData(InputStateData inputStateData) {
            this.inputStateData = inputStateData;
            return this;
        }

        public InputStatusRecord build() {
            return new InputStatusRecord(inputId, inputStateData);
        }
    }
}
