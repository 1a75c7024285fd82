/*
 * Records an attempt still in progress, with its start time taken from ReportHistoryUtils.now()
 * and its number. It has no finish time, so runtime() keeps the interface default of empty.
 */
package org.zennoren.plugins.report.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

public record AttemptRunning(@JsonProperty(FIELD_STARTED) ZonedDateTime started,
                             @JsonProperty(FIELD_ATTEMPT) int attempt) implements ReportAttempt {
    public static final String TYPE = "running";

    public static AttemptRunning create(int attempt) {
        return new AttemptRunning(ReportHistoryUtils.now(), attempt);
    }
}
