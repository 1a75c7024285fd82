// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.joda.time.DateTime;

import java.util.Optional;

/** When a trigger runs next (empty: not again). Types are registered with addJobSchedulerSchedule. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = org.zennoren.scheduler.schedule.OnceJobSchedule.class, name = "once")})
public interface JobSchedule {
    @JsonProperty("type")
    String type();

    Optional<DateTime> calculateNextTime(DateTime previousExecutionTime, DateTime lastNextTime);
}
