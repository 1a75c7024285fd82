/*
 * Holds an immutable OnePasswordCheckpoints value and the builder that creates it. The builder
 * only requires type; the three DateTimes may stay null. equals and hashCode compare all four
 * properties, treating null times as equal only to null. The JSON names on the accessors match
 * those declared in OnePasswordCheckpoints, so serialized values read back through its builder.
 */
package org.zennoren.enterprise.integrations.onepassword;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_OnePasswordCheckpoints extends OnePasswordCheckpoints {
    private final String type;
    private final @Nullable DateTime auditEventsTime;
    private final @Nullable DateTime signInAttemptsTime;
    private final @Nullable DateTime itemUsagesTime;

    /**
     * Private, so values are made only through Builder.build, which has already checked that type
     * is set.
     */
    private AutoValue_OnePasswordCheckpoints(
            String type,
            @Nullable DateTime auditEventsTime,
            @Nullable DateTime signInAttemptsTime,
            @Nullable DateTime itemUsagesTime) {
        this.type = type;
        this.auditEventsTime = auditEventsTime;
        this.signInAttemptsTime = signInAttemptsTime;
        this.itemUsagesTime = itemUsagesTime;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("onepassword_audit_events_checkpoint")
    @Override
    public @Nullable DateTime auditEventsTime() {
        return auditEventsTime;
    }

    @JsonProperty("onepassword_sign_in_attempts_checkpoint")
    @Override
    public @Nullable DateTime signInAttemptsTime() {
        return signInAttemptsTime;
    }

    @JsonProperty("onepassword_item_usages_checkpoint")
    @Override
    public @Nullable DateTime itemUsagesTime() {
        return itemUsagesTime;
    }

    @Override
    public String toString() {
        return "OnePasswordCheckpoints{"
            + "type=" + type + ", "
            + "auditEventsTime=" + auditEventsTime + ", "
            + "signInAttemptsTime=" + signInAttemptsTime + ", "
            + "itemUsagesTime=" + itemUsagesTime
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any OnePasswordCheckpoints subclass can be equal, because the other side is compared
        // through its accessors rather than its fields.
        if (o instanceof OnePasswordCheckpoints that) {
            // type is never null here because build rejects a missing type. Each time is compared
            // null-safely.
            return this.type.equals(that.type())
                    && (this.auditEventsTime == null ? that.auditEventsTime() == null : this.auditEventsTime.equals(that.auditEventsTime()))
                    && (this.signInAttemptsTime == null ? that.signInAttemptsTime() == null : this.signInAttemptsTime.equals(that.signInAttemptsTime()))
                    && (this.itemUsagesTime == null ? that.itemUsagesTime() == null : this.itemUsagesTime.equals(that.itemUsagesTime()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiplies by 1000003 and XORs in each property in the same order as equals. A null time
        // contributes 0, and int overflow simply wraps. For example, after type the value is (1 ×
        // 1000003) ^ type.hashCode(), and it is multiplied again before each time is mixed in.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= (auditEventsTime == null) ? 0 : auditEventsTime.hashCode();
        h$ *= 1000003;
        h$ ^= (signInAttemptsTime == null) ? 0 : signInAttemptsTime.hashCode();
        h$ *= 1000003;
        h$ ^= (itemUsagesTime == null) ? 0 : itemUsagesTime.hashCode();
        return h$;
    }

    static final class Builder extends OnePasswordCheckpoints.Builder {
        private String type;
        private DateTime auditEventsTime;
        private DateTime signInAttemptsTime;
        private DateTime itemUsagesTime;

        Builder() {
        }

        @Override
        public OnePasswordCheckpoints.Builder type(String type) {
            // Rejects null at once so build never sees a type that was explicitly cleared.
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public OnePasswordCheckpoints.Builder auditEventsTime(@Nullable DateTime auditEventsTime) {
            this.auditEventsTime = auditEventsTime;
            return this;
        }

        @Override
        public OnePasswordCheckpoints.Builder signInAttemptsTime(@Nullable DateTime signInAttemptsTime) {
            this.signInAttemptsTime = signInAttemptsTime;
            return this;
        }

        @Override
        public OnePasswordCheckpoints.Builder itemUsagesTime(@Nullable DateTime itemUsagesTime) {
            this.itemUsagesTime = itemUsagesTime;
            return this;
        }

        @Override
        public OnePasswordCheckpoints build() {
            // Fails when type() was never called. OnePasswordCheckpoints.builder always calls it,
            // so this only triggers for a builder created directly.
            if (this.type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            return new AutoValue_OnePasswordCheckpoints(
                    this.type,
                    this.auditEventsTime,
                    this.signInAttemptsTime,
                    this.itemUsagesTime);
        }
    }
}
