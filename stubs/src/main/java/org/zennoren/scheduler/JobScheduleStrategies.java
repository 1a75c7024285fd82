// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.Optional;

/** Works out the next run of a trigger from its schedule. */
public class JobScheduleStrategies {
    /** The next time of the trigger's schedule after now; for a run-once schedule its set next time. */
    public Optional<DateTime> nextFutureTime(JobTriggerDto trigger) {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        if (trigger.schedule() == null) {
            return Optional.empty();
        }
        Optional<DateTime> next = trigger.schedule().calculateNextTime(now, trigger.nextTime());
        while (next.isPresent() && next.get().isBefore(now)) {
            next = trigger.schedule().calculateNextTime(now, next.get());
        }
        return next;
    }
}
