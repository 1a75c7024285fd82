/*
 * Immutable Sophos polling offset: a required type string plus nullable event and alert times.
 * Jackson writes these under type, sophos_events_checkpoint and sophos_alerts_checkpoint. The
 * nested Builder fills the three values, and build creates the offset, failing if type was never
 * set.
 */
package org.zennoren.enterprise.integrations.sophos;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_SophosOffset extends SophosOffset {
    private final String type;
    private final @Nullable DateTime eventsTime;
    private final @Nullable DateTime alertsTime;

    private AutoValue_SophosOffset(
            String type,
            @Nullable DateTime eventsTime,
            @Nullable DateTime alertsTime) {
        this.type = type;
        this.eventsTime = eventsTime;
        this.alertsTime = alertsTime;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    /**
     * The JSON names differ from the accessor names, so stored offsets use
     * sophos_events_checkpoint and sophos_alerts_checkpoint.
     */
    @JsonProperty("sophos_events_checkpoint")
    @Override
    public @Nullable DateTime eventsTime() {
        return eventsTime;
    }

    @JsonProperty("sophos_alerts_checkpoint")
    @Override
    public @Nullable DateTime alertsTime() {
        return alertsTime;
    }

    @Override
    public String toString() {
        return "SophosOffset{"
            + "type=" + type + ", "
            + "eventsTime=" + eventsTime + ", "
            + "alertsTime=" + alertsTime
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // type is never null in a built offset, so it is compared directly. Either time may be
        // null and matches only another null.
        if (o instanceof SophosOffset that) {
            return this.type.equals(that.type())
                    && (this.eventsTime == null ? that.eventsTime() == null : this.eventsTime.equals(that.eventsTime()))
                    && (this.alertsTime == null ? that.alertsTime() == null : this.alertsTime.equals(that.alertsTime()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes type, events time and alerts time in that order, with a null time counting as 0,
        // so offsets that are equal under equals share a hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= (eventsTime == null) ? 0 : eventsTime.hashCode();
        h$ *= 1000003;
        h$ ^= (alertsTime == null) ? 0 : alertsTime.hashCode();
        return h$;
    }

    static final class Builder extends SophosOffset.Builder {
        private String type;
        private DateTime eventsTime;
        private DateTime alertsTime;

        Builder() {
        }

        @Override
        public SophosOffset.Builder type(String type) {
            // A null type is rejected at once with NullPointerException. Never calling type at all
            // is only caught in build.
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public SophosOffset.Builder eventsTime(@Nullable DateTime eventsTime) {
            this.eventsTime = eventsTime;
            return this;
        }

        @Override
        public SophosOffset.Builder alertsTime(@Nullable DateTime alertsTime) {
            this.alertsTime = alertsTime;
            return this;
        }

        @Override
        public SophosOffset build() {
            // Reached when type was never set; the message names the missing property.
            if (this.type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            return new AutoValue_SophosOffset(
                    this.type,
                    this.eventsTime,
                    this.alertsTime);
        }
    }
}
