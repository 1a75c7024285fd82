package org.zennoren.plugins.report.history;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * One attempt of a report job, stored in the history's attempt list under its "type". An attempt
 * moves on to a failure, a delivery failure or a success, keeping its number and start time; the
 * finished ones note when they ended.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = ReportAttempt.FIELD_TYPE)
@JsonSubTypes({
        @JsonSubTypes.Type(value = AttemptRunning.class, name = AttemptRunning.TYPE),
        @JsonSubTypes.Type(value = AttemptFailure.class, name = AttemptFailure.TYPE),
        @JsonSubTypes.Type(value = AttemptDeliveryFailure.class, name = AttemptDeliveryFailure.TYPE),
        @JsonSubTypes.Type(value = AttemptSuccess.class, name = AttemptSuccess.TYPE)
})
public interface ReportAttempt {
    String FIELD_TYPE = "type";
    String FIELD_STARTED = "started";
    String FIELD_FINISHED = "finished";
    String FIELD_ATTEMPT = "attempt";
    String FIELD_MESSAGE = "message";
    String FIELD_ASSET = "asset";

    @JsonProperty(FIELD_STARTED)
    ZonedDateTime started();

    @JsonProperty(FIELD_ATTEMPT)
    int attempt();

    /** How long a finished attempt ran; empty while it runs. */
    default Optional<Duration> runtime() {
        return Optional.empty();
    }

    default ReportAttempt toFailure(String message) {
        return AttemptFailure.create(started(), attempt(), message);
    }

    default ReportAttempt toDeliveryFailure(String message, String asset) {
        return AttemptDeliveryFailure.create(started(), attempt(), message, asset);
    }

    default ReportAttempt toSuccess(String asset) {
        return AttemptSuccess.create(started(), attempt(), asset);
    }
}
