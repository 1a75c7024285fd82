/*
 * Concrete, immutable form of OktaSyslogCheckpoint, with a required type string and an optional
 * last event time. Equality and hash are based on both fields, so two checkpoints with the same
 * type and the same time are equal. The builder rejects a null type as soon as it is set, and a
 * missing type when build() is called.
 */
package org.zennoren.enterprise.integrations.okta;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_OktaSyslogCheckpoint extends OktaSyslogCheckpoint {
    private final String type;
    private final @Nullable DateTime lastEventTime;

    private AutoValue_OktaSyslogCheckpoint(
            String type,
            @Nullable DateTime lastEventTime) {
        this.type = type;
        this.lastEventTime = lastEventTime;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("okta_last_event_time")
    @Override
    public @Nullable DateTime lastEventTime() {
        return lastEventTime;
    }

    @Override
    public String toString() {
        return "OktaSyslogCheckpoint{"
            + "type=" + type + ", "
            + "lastEventTime=" + lastEventTime
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares against any OktaSyslogCheckpoint through its accessors, not only this class;
        // the times are compared with DateTime.equals, which also compares chronology and zone, so
        // the same instant in two zones is unequal.
        if (o instanceof OktaSyslogCheckpoint that) {
            return this.type.equals(that.type())
                    && (this.lastEventTime == null ? that.lastEventTime() == null : this.lastEventTime.equals(that.lastEventTime()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the fields into one value: start at 1, multiply by a fixed constant, then XOR in
        // each field's hash, with a null time counting as 0.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= (lastEventTime == null) ? 0 : lastEventTime.hashCode();
        return h$;
    }

    static final class Builder extends OktaSyslogCheckpoint.Builder {
        private String type;
        private DateTime lastEventTime;

        Builder() {
        }

        @Override
        public OktaSyslogCheckpoint.Builder type(String type) {
            // A null type fails here, when it is set, instead of at build().
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public OktaSyslogCheckpoint.Builder lastEventTime(@Nullable DateTime lastEventTime) {
            this.lastEventTime = lastEventTime;
            return this;
        }

        @Override
        public OktaSyslogCheckpoint build() {
            // Only type is required; an unset lastEventTime builds as null.
            if (this.type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            return new AutoValue_OktaSyslogCheckpoint(
                    this.type,
                    this.lastEventTime);
        }
    }
}
