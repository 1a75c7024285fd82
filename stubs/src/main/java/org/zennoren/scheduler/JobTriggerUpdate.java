// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import org.joda.time.DateTime;

import java.util.Optional;

/** What a job run changes on its trigger: the next time (none: done), new data, a status. */
public record JobTriggerUpdate(Optional<DateTime> nextTime, Optional<JobTriggerData> data, Optional<JobTriggerStatus> status) {
    public static JobTriggerUpdate withNextTime(DateTime nextTime) {
        return new JobTriggerUpdate(Optional.of(nextTime), Optional.empty(), Optional.empty());
    }

    public static JobTriggerUpdate withoutNextTime() {
        return new JobTriggerUpdate(Optional.empty(), Optional.empty(), Optional.empty());
    }

    /** The run failed: the trigger gets status ERROR and no next time. */
    public static JobTriggerUpdate withError(JobTriggerDto trigger) {
        return withStatusAndNoNextTime(JobTriggerStatus.ERROR);
    }

    public static JobTriggerUpdate withStatusAndNoNextTime(JobTriggerStatus status) {
        return new JobTriggerUpdate(Optional.empty(), Optional.empty(), Optional.of(status));
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private Optional<DateTime> nextTime;
        private Optional<JobTriggerData> data;
        private Optional<JobTriggerStatus> status;

        private Builder(JobTriggerUpdate update) {
            this.nextTime = update.nextTime();
            this.data = update.data();
            this.status = update.status();
        }

        public Builder nextTime(DateTime nextTime) {
            this.nextTime = Optional.ofNullable(nextTime);
            return this;
        }

        public Builder data(JobTriggerData data) {
            this.data = Optional.ofNullable(data);
            return this;
        }

        public Builder status(JobTriggerStatus status) {
            this.status = Optional.ofNullable(status);
            return this;
        }

        public JobTriggerUpdate build() {
            return new JobTriggerUpdate(nextTime, data, status);
        }
    }
}
