// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.concurrent.TimeUnit;

/** Updates a job builds for its current trigger. */
public class JobTriggerUpdates {
    private final JobScheduleStrategies strategies;
    private final JobTriggerDto trigger;

    public JobTriggerUpdates(JobScheduleStrategies strategies, JobTriggerDto trigger) {
        this.strategies = strategies;
        this.trigger = trigger;
    }

    /** The schedule's next time, or none (the trigger is done). */
    public JobTriggerUpdate scheduleNextExecution() {
        return strategies.nextFutureTime(trigger)
                .map(JobTriggerUpdate::withNextTime)
                .orElseGet(JobTriggerUpdate::withoutNextTime);
    }

    public JobTriggerUpdate retryIn(long duration, TimeUnit unit) {
        return JobTriggerUpdate.withNextTime(DateTime.now(DateTimeZone.UTC).plus(unit.toMillis(duration)));
    }
}
