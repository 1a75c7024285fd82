// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.schedule;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import org.joda.time.DateTime;
import org.zennoren.scheduler.JobSchedule;

import java.util.Optional;

/** Runs once, at the trigger's next time. */
@JsonTypeName(OnceJobSchedule.TYPE_NAME)
public record OnceJobSchedule(@JsonProperty("type") String type) implements JobSchedule {
    public static final String TYPE_NAME = "once";

    @JsonCreator
    public static OnceJobSchedule create() {
        return new OnceJobSchedule(TYPE_NAME);
    }

    @Override
    public Optional<DateTime> calculateNextTime(DateTime previousExecutionTime, DateTime lastNextTime) {
        return Optional.empty();
    }
}
