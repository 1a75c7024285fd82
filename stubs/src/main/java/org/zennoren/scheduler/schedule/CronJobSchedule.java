// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.schedule;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.scheduler.JobSchedule;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

/** Runs at the times a Quartz cron expression names, in a time zone (UTC when none). */
@JsonTypeName(CronJobSchedule.TYPE_NAME)
public record CronJobSchedule(@JsonProperty("type") String type,
                              @JsonProperty("cron_expression") String cronExpression,
                              @JsonProperty("timezone") Optional<String> timezone) implements JobSchedule {
    public static final String TYPE_NAME = "cron";

    private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    public CronJobSchedule {
        type = TYPE_NAME;
        timezone = timezone == null ? Optional.empty() : timezone;
    }

    public static CronJobSchedule create(String cronExpression, String timezone) {
        return new CronJobSchedule(TYPE_NAME, cronExpression, Optional.ofNullable(timezone));
    }

    public static Builder builder() {
        return new Builder();
    }

    public Optional<DateTime> calculateNextTime(DateTime previousExecutionTime, DateTime lastNextTime, org.zennoren.scheduler.clock.JobSchedulerClock clock) {
        return calculateNextTime(previousExecutionTime, lastNextTime);
    }

    public static final class Builder {
        private String cronExpression;
        private String timezone;

        public Builder cronExpression(String cronExpression) {
            this.cronExpression = cronExpression;
            return this;
        }

        public Builder timezone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        public CronJobSchedule build() {
            return create(cronExpression, timezone);
        }
    }

    @Override
    public Optional<DateTime> calculateNextTime(DateTime previousExecutionTime, DateTime lastNextTime) {
        final ZoneId zone = ZoneId.of(timezone.orElse("UTC"));
        final DateTime from = lastNextTime != null ? lastNextTime : previousExecutionTime;
        final ZonedDateTime start = ZonedDateTime.ofInstant(Instant.ofEpochMilli(from.getMillis()), zone);
        return ExecutionTime.forCron(PARSER.parse(cronExpression)).nextExecution(start)
                .map(next -> new DateTime(next.toInstant().toEpochMilli(), DateTimeZone.UTC));
    }
}
