/*
 * An immutable value holding the Defender checkpoint: a required type and an optional alerts time.
 * Jackson writes them as type and defender_alerts_checkpoint. The private constructor is called
 * only from the nested Builder, whose build refuses a missing type. Equality, hashing and toString
 * all cover both properties.
 */
package org.zennoren.enterprise.integrations.microsoftdefender;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_DefenderCheckpoints extends DefenderCheckpoints {
    private final String type;
    private final @Nullable DateTime alertsTime;

    private AutoValue_DefenderCheckpoints(
            String type,
            @Nullable DateTime alertsTime) {
        this.type = type;
        this.alertsTime = alertsTime;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("defender_alerts_checkpoint")
    @Override
    public @Nullable DateTime alertsTime() {
        return alertsTime;
    }

    @Override
    public String toString() {
        return "DefenderCheckpoints{"
            + "type=" + type + ", "
            + "alertsTime=" + alertsTime
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares with any DefenderCheckpoints through its accessors, so another implementation
        // with the same type and alertsTime counts as equal. Two null alertsTime values are equal.
        if (o instanceof DefenderCheckpoints that) {
            return this.type.equals(that.type())
                    && (this.alertsTime == null ? that.alertsTime() == null : this.alertsTime.equals(that.alertsTime()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1, then for each property multiplies by 1000003 and XORs in that property's
        // hash. A null alertsTime adds 0, which keeps the result in line with equals.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= (alertsTime == null) ? 0 : alertsTime.hashCode();
        return h$;
    }

    static final class Builder extends DefenderCheckpoints.Builder {
        private String type;
        private DateTime alertsTime;

        Builder() {
        }

        @Override
        public DefenderCheckpoints.Builder type(String type) {
            // Rejected when set, so type can be missing at build only if this setter was never
            // called.
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public DefenderCheckpoints.Builder alertsTime(@Nullable DateTime alertsTime) {
            this.alertsTime = alertsTime;
            return this;
        }

        @Override
        public DefenderCheckpoints build() {
            // Only type is required; alertsTime may stay null.
            if (this.type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            return new AutoValue_DefenderCheckpoints(
                    this.type,
                    this.alertsTime);
        }
    }
}
