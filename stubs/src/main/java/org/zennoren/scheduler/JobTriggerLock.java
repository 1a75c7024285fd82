// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.joda.time.DateTime;

/** Which node runs a trigger, since when, and how far the run has come (percent). */
public record JobTriggerLock(@JsonProperty("owner") String owner,
                             @JsonProperty("last_lock_time") DateTime lastLockTime,
                             @JsonProperty("progress") int progress) {
    public static JobTriggerLock empty() {
        return new JobTriggerLock(null, null, 0);
    }
}
