/*
 * Records a finished attempt that failed with a message and produced no asset. create stamps the
 * finish time with ReportHistoryUtils.now(), and runtime() is the span from start to finish.
 */
package org.zennoren.plugins.report.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;

public record AttemptFailure(@JsonProperty(FIELD_STARTED) ZonedDateTime started,
                             @JsonProperty(FIELD_FINISHED) ZonedDateTime finished,
                             @JsonProperty(FIELD_ATTEMPT) int attempt,
                             @JsonProperty(FIELD_MESSAGE) String message) implements ReportAttempt, HasMessage {
    /**
     * The name stored in the attempt's "type" property for this record.
     */
    public static final String TYPE = "failure";

    public static AttemptFailure create(ZonedDateTime started, int attempt, String message) {
        return new AttemptFailure(started, ReportHistoryUtils.now(), attempt, message);
    }

    @Override
    public Optional<Duration> runtime() {
        return Optional.of(Duration.between(started, finished));
    }
}
