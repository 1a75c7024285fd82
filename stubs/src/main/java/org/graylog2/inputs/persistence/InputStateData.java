// Stand-in for the host server's input state data: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs.persistence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** What an input stores between runs (its checkpoint); the type names the registered subtype. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface InputStateData {
    @JsonProperty("type")
    String type();

    interface Builder<B> {
        @JsonProperty("type")
        B type(String type);
    }
}
