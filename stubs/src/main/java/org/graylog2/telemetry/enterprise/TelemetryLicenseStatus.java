// Stand-in for the host server's telemetry: the server that loads the plug-ins is not part of this project.
package org.graylog2.telemetry.enterprise;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

/** One licence as telemetry reports it. */
public record TelemetryLicenseStatus(@JsonProperty("violated") boolean violated,
                                     @JsonProperty("expired") boolean expired,
                                     @JsonProperty("valid") boolean valid,
                                     @JsonProperty("subject") String subject,
                                     @JsonProperty("expiration_date") ZonedDateTime expirationDate,
                                     @JsonProperty("traffic_limit") long trafficLimit) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean violated;
        private boolean expired;
        private boolean valid;
        private String subject;
        private ZonedDateTime expirationDate;
        private long trafficLimit;

        public Builder violated(boolean violated) {
            this.violated = violated;
            return this;
        }

        public Builder expired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public Builder valid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder expirationDate(ZonedDateTime expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public Builder trafficLimit(long trafficLimit) {
            this.trafficLimit = trafficLimit;
            return this;
        }

        public TelemetryLicenseStatus build() {
            return new TelemetryLicenseStatus(violated, expired, valid, subject, expirationDate, trafficLimit);
        }
    }
}
