// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonProperty;

/** How long notifications of a definition wait after one was sent, and how many events they carry. */
public record EventNotificationSettings(@JsonProperty("grace_period_ms") long gracePeriodMs,
                                        @JsonProperty("backlog_size") long backlogSize) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private long gracePeriodMs;
        private long backlogSize;

        public Builder gracePeriodMs(long gracePeriodMs) {
            this.gracePeriodMs = gracePeriodMs;
            return this;
        }

        public Builder backlogSize(long backlogSize) {
            this.backlogSize = backlogSize;
            return this;
        }

        public EventNotificationSettings build() {
            return new EventNotificationSettings(gracePeriodMs, backlogSize);
        }
    }
}
