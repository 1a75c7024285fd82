// Stand-in for the host server's system jobs: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The configuration of a system job; its type names the job. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface SystemJobConfig {
    @JsonProperty("type")
    String type();

    /** What the system jobs list shows while a job of this config runs. */
    default SystemJobInfo toInfo() {
        return SystemJobInfo.builder().type(type()).description(type()).statusInfo("").build();
    }

    interface Builder<SELF> {
        @JsonProperty("type")
        SELF type(String type);
    }
}
