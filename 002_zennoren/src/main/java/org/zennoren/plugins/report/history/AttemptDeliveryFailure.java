/*
 * Records a finished attempt whose report asset exists but could not be delivered. create keeps
 * the start time and attempt number passed in and stamps the finish time with
 * ReportHistoryUtils.now(). ReportAttempt maps it under the "delivery_failure" type.
 */
package org.zennoren.plugins.report.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;

/** The report was generated (the asset exists) but could not be delivered. */
public record AttemptDeliveryFailure(@JsonProperty(FIELD_STARTED) ZonedDateTime started,
                                     @JsonProperty(FIELD_FINISHED) ZonedDateTime finished,
                                     @JsonProperty(FIELD_ATTEMPT) int attempt,
                                     @JsonProperty(FIELD_MESSAGE) String message,
                                     @JsonProperty(FIELD_ASSET) String asset) implements ReportAttempt, HasMessage, HasAsset {
    /**
     * The value written to the attempt's "type" property. Stored history is read back by this
     * name, so changing it leaves older entries unreadable as this type.
     */
    public static final String TYPE = "delivery_failure";

    public static AttemptDeliveryFailure create(ZonedDateTime started, int attempt, String message, String asset) {
        return new AttemptDeliveryFailure(started, ReportHistoryUtils.now(), attempt, message, asset);
    }

    @Override
    public Optional<Duration> runtime() {
        // Example: started 10:00:00 and finished 10:00:42 in the same zone give PT42S.
        return Optional.of(Duration.between(started, finished));
    }
}
