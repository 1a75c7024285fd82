// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import org.joda.time.DateTime;
import org.zennoren.scheduler.JobSchedule;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/** Runs every interval, counted from the last planned time (or the last run when there is none). */
@JsonTypeName(IntervalJobSchedule.TYPE_NAME)
public record IntervalJobSchedule(@JsonProperty("type") String type,
                                  @JsonProperty("interval") long interval,
                                  @JsonProperty("unit") TimeUnit unit) implements JobSchedule {
    public static final String TYPE_NAME = "interval";

    public IntervalJobSchedule {
        type = TYPE_NAME;
    }

    @Override
    public Optional<DateTime> calculateNextTime(DateTime previousExecutionTime, DateTime lastNextTime) {
        final DateTime from = lastNextTime != null ? lastNextTime : previousExecutionTime;
        return Optional.of(from.plus(unit.toMillis(interval)));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private long interval;
        private TimeUnit unit;

        public Builder interval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder unit(TimeUnit unit) {
            this.unit = unit;
            return this;
        }

        public IntervalJobSchedule build() {
            if (unit == null) {
                throw new IllegalStateException("Missing required properties: unit");
            }
            return new IntervalJobSchedule(TYPE_NAME, interval, unit);
        }
    }
}
