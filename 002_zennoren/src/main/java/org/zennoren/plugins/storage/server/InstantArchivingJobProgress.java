/*
 * Carries the progress of one restore or delete job over a time range as JSON, with its status,
 * percent done, start time and whether it can be cancelled.
 */
package org.zennoren.plugins.storage.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import org.zennoren.scheduler.JobTriggerStatus;
import org.joda.time.DateTime;

/**
 * Unknown properties are ignored when reading, so extra fields in the input do not make
 * deserialization fail. The time range uses Instant, while startedAt uses Joda DateTime.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record InstantArchivingJobProgress(@JsonProperty(ID) String id,
                                          @JsonProperty(JOB_TYPE) JobType jobType,
                                          @JsonProperty(ARCHIVE) List<String> archive,
                                          @JsonProperty(TIMESTAMP_FROM) Instant timestampFrom,
                                          @JsonProperty(TIMESTAMP_TO) Instant timestampTo,
                                          @JsonProperty(STATUS) JobTriggerStatus status,
                                          @JsonProperty(PERCENT_DONE) int percentDone,
                                          @JsonProperty(STARTED_AT) DateTime startedAt,
                                          @JsonProperty(IS_CANCELABLE) boolean is_cancelable) {
    public static final String ID = "id";
    public static final String JOB_TYPE = "job_type";
    public static final String ARCHIVE = "archive";
    public static final String STATUS = "status";
    public static final String PERCENT_DONE = "percent_done";
    public static final String STARTED_AT = "started_at";
    public static final String IS_CANCELABLE = "is_cancelable";
    public static final String TIMESTAMP_FROM = "timestamp_from";
    public static final String TIMESTAMP_TO = "timestamp_to";

    /**
     * The job type is written and read as the lowercase strings restore and delete, not as the
     * enum constant names.
     */
    public enum JobType {
        @JsonProperty("restore")
        RESTORE,

        @JsonProperty("delete")
        DELETE
    }
}
