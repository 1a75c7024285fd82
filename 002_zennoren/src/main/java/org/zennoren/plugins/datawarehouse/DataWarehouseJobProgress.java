/*
 * Immutable JSON model of one Data Warehouse job's state and progress. Jackson reads and writes it
 * under the snake_case property names held in the string constants. Unknown properties in incoming
 * JSON are ignored, so extra fields don't fail deserialization. The nested enum maps each job kind
 * to a lowercase JSON value.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import org.zennoren.scheduler.JobTriggerStatus;
import org.joda.time.DateTime;

/**
 * Model class for the progress of a Data Warehouse job.
 *
 * @param id unique id of this job
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DataWarehouseJobProgress(
        @JsonProperty(ID) String id,
        @JsonProperty(JOB_TYPE) DataWarehouseJobProgress.JobType jobType,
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
        @JsonProperty(STREAM_ID) String streamId
    ) {

    /**
     * The record component annotations refer to these constants, so changing a value changes the
     * JSON field name for both reading and writing.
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
    public static final String STREAM_ID = "stream_id";

    /**
     * Each constant is written and read as the lowercase name in its annotation, such as
     * "restore", not as the Java constant name.
     */
    public enum JobType {
        @JsonProperty("restore")
        RESTORE,
        @JsonProperty("delete")
        DELETE,
        @JsonProperty("optimize")
        OPTIMIZE
    }
}
