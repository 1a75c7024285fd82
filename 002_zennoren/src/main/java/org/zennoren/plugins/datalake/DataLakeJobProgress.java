/*
 * JSON view of one Data Lake job's progress, such as a restore, delete or optimize job. It carries
 * the job's time range, trigger status, percent done, start and next-run times, target streams,
 * and flags for whether the job can be cancelled or acknowledged. Unknown JSON properties are
 * ignored on read.
 */
package org.zennoren.plugins.datalake;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import org.zennoren.scheduler.JobTriggerStatus;
import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DataLakeJobProgress (
        @JsonProperty(ID) String id,
        @JsonProperty(JOB_TYPE) JobType jobType,
        @JsonProperty(ACTION) String action,
        @JsonProperty(ARCHIVE) List<String> archive,
        @JsonProperty(TIMESTAMP_FROM) Instant timestampFrom,
        @JsonProperty(TIMESTAMP_TO) Instant timestampTo,
        @JsonProperty(STATUS) JobTriggerStatus status,
        @JsonProperty(PERCENT_DONE) int percentDone,
        @JsonProperty(STARTED_AT) DateTime startedAt,
        @JsonProperty(NEXT_TIME) DateTime nextTime,
        @JsonProperty(IS_CANCELABLE) boolean isCancelable,
        @JsonProperty(IS_ACKABLE) boolean isAckable,
        @JsonProperty(STREAM_IDS) List<String> streamIds) {
    /**
     * These constants double as the JSON property names in the record header, so renaming one
     * changes the serialized field name.
     */
    public static final String ID = "id";
    public static final String JOB_TYPE = "job_type";
    public static final String ACTION = "action";
    public static final String ARCHIVE = "archive";
    public static final String STATUS = "status";
    public static final String PERCENT_DONE = "percent_done";
    public static final String STARTED_AT = "started_at";
    public static final String NEXT_TIME = "next_time";
    public static final String IS_CANCELABLE = "is_cancelable";
    public static final String IS_ACKABLE = "is_ackable";
    public static final String TIMESTAMP_FROM = "timestamp_from";
    public static final String TIMESTAMP_TO = "timestamp_to";
    public static final String STREAM_IDS = "stream_ids";

    /**
     * Serialized as lowercase strings; for example, DELETE becomes "delete".
     */
    public enum JobType {
        @JsonProperty("restore") RESTORE,
        @JsonProperty("delete") DELETE,
        @JsonProperty("optimize") OPTIMIZE
    }
}
