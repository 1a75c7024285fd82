// Stand-in for the host server's event procedures: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The settings of one kind of step action; the type names the kind (subtypes are registered by name). */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface ActionConfig {
    @JsonProperty("type")
    String type();
}
