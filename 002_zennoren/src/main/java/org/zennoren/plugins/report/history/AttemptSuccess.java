/*
 * Records a finished attempt that produced an asset and may carry a note. It is stored under the
 * "success" type. create leaves the message empty and stamps the finish time with
 * ReportHistoryUtils.now().
 */
package org.zennoren.plugins.report.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;

/** The report was generated; message is set when the attempt noted something on the way. */
public record AttemptSuccess(@JsonProperty(FIELD_STARTED) ZonedDateTime started,
                             @JsonProperty(FIELD_FINISHED) ZonedDateTime finished,
                             @JsonProperty(FIELD_ATTEMPT) int attempt,
                             @JsonProperty(FIELD_ASSET) String asset,
                             @JsonProperty(FIELD_MESSAGE) Optional<String> message) implements ReportAttempt, HasAsset {
    public static final String TYPE = "success";

    /**
     * Turns a null message, whether from a caller or from reading a stored attempt, into an empty
     * Optional, so message() never returns null.
     */
    public AttemptSuccess {
        message = message == null ? Optional.empty() : message;
    }

    public static AttemptSuccess create(ZonedDateTime started, int attempt, String asset) {
        // This is the factory that ReportAttempt.toSuccess calls; it keeps the running attempt's
        // start time and number.
        return new AttemptSuccess(started, ReportHistoryUtils.now(), attempt, asset, Optional.empty());
    }

    @Override
    public Optional<Duration> runtime() {
        return Optional.of(Duration.between(started, finished));
    }
}
