// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** State a trigger carries from one run of its job to the next. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface JobTriggerData {
    @JsonProperty("type")
    String type();

    interface Builder<SELF> {
        @JsonProperty("type")
        SELF type(String type);
    }
}
