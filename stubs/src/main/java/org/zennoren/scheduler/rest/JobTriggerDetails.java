// Stand-in for the host server's job scheduler REST API: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/** How a job trigger is shown in the system job list. */
public record JobTriggerDetails(@JsonProperty("info") String info,
                                @JsonProperty("description") String description,
                                @JsonProperty("name") String systemJobName,
                                @JsonProperty("is_cancelable") boolean isCancelable) {
    public static JobTriggerDetails create(String info, String description, String systemJobName, boolean isCancelable) {
        return new JobTriggerDetails(info, description, systemJobName, isCancelable);
    }
}
