// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.database.MongoEntity;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.Id;
import org.mongojack.ObjectId;

import java.util.Optional;

/** When a job definition runs next, with its schedule, status and data. */
public record JobTriggerDto(@Id @ObjectId @JsonProperty("id") String id,
                            @JsonProperty("job_definition_id") String jobDefinitionId,
                            @JsonProperty("job_definition_type") String jobDefinitionType,
                            @JsonProperty("start_time") DateTime startTime,
                            @JsonProperty("next_time") DateTime nextTime,
                            @JsonProperty("status") JobTriggerStatus status,
                            @JsonProperty("schedule") JobSchedule schedule,
                            @JsonProperty("data") Optional<JobTriggerData> data,
                            @JsonProperty("constraints") java.util.Set<String> constraints,
                            @JsonProperty("triggered_at") Optional<DateTime> triggeredAt,
                            @JsonProperty("lock") JobTriggerLock lock) implements MongoEntity {
    public static final String FIELD_JOB_DEFINITION_ID = "job_definition_id";
    public static final String FIELD_NEXT_TIME = "next_time";
    public static final String FIELD_STATUS = "status";

    /**
     * This stub trigger carries no end time and no created or updated times, unlike the host
     * server's trigger, which records them.
     */
    public JobTriggerDto {
        data = data == null ? Optional.empty() : data;
        constraints = constraints == null ? java.util.Set.of() : constraints;
        triggeredAt = triggeredAt == null ? Optional.empty() : triggeredAt;
        lock = lock == null ? JobTriggerLock.empty() : lock;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        final Builder builder = new Builder().id(id).jobDefinitionId(jobDefinitionId).jobDefinitionType(jobDefinitionType)
                .startTime(startTime).nextTime(nextTime).status(status).schedule(schedule);
        builder.data = data;
        builder.constraints = constraints;
        builder.triggeredAt = triggeredAt;
        builder.lock = lock;
        return builder;
    }

    public static class Builder {
        private String id;
        private String jobDefinitionId;
        private String jobDefinitionType;
        private DateTime startTime = DateTime.now(DateTimeZone.UTC);
        private DateTime nextTime = startTime;
        private JobTriggerStatus status = JobTriggerStatus.RUNNABLE;
        private JobSchedule schedule;
        private Optional<JobTriggerData> data = Optional.empty();
        private java.util.Set<String> constraints = java.util.Set.of();
        private Optional<DateTime> triggeredAt = Optional.empty();
        private JobTriggerLock lock = JobTriggerLock.empty();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder jobDefinitionId(String jobDefinitionId) {
            this.jobDefinitionId = jobDefinitionId;
            return this;
        }

        public Builder jobDefinitionType(String jobDefinitionType) {
            this.jobDefinitionType = jobDefinitionType;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder nextTime(DateTime nextTime) {
            this.nextTime = nextTime;
            return this;
        }

        public Builder status(JobTriggerStatus status) {
            this.status = status;
            return this;
        }

        public Builder schedule(JobSchedule schedule) {
            this.schedule = schedule;
            return this;
        }

        public Builder data(JobTriggerData data) {
            this.data = Optional.ofNullable(data);
            return this;
        }

        /** Capabilities a node must offer to run the trigger. */
        public Builder constraints(java.util.Set<String> constraints) {
            this.constraints = constraints;
            return this;
        }

        /** When the trigger last started to run. */
        public Builder triggeredAt(DateTime triggeredAt) {
            this.triggeredAt = Optional.ofNullable(triggeredAt);
            return this;
        }

        public Builder lock(JobTriggerLock lock) {
            this.lock = lock;
            return this;
        }

        public JobTriggerDto build() {
            return new JobTriggerDto(id, jobDefinitionId, jobDefinitionType, startTime, nextTime, status, schedule, data, constraints, triggeredAt, lock);
        }
    }
}
