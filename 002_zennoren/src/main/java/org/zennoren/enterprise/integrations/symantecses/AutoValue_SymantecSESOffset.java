/*
 * Immutable value behind SymantecSESOffset, holding a required type string and an optional
 * incidents time. The nested Builder rejects a null type at once and a missing type at build time,
 * then calls the private constructor, which is the only way to create an instance. equals and
 * hashCode use both fields, and Jackson writes the time under symantec_ses_incidents_checkpoint.
 */
package org.zennoren.enterprise.integrations.symantecses;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_SymantecSESOffset extends SymantecSESOffset {
    private final String type;
    private final @Nullable DateTime incidentsTime;

    private AutoValue_SymantecSESOffset(
            String type,
            @Nullable DateTime incidentsTime) {
        this.type = type;
        this.incidentsTime = incidentsTime;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("symantec_ses_incidents_checkpoint")
    @Override
    public @Nullable DateTime incidentsTime() {
        return incidentsTime;
    }

    @Override
    public String toString() {
        return "SymantecSESOffset{"
            + "type=" + type + ", "
            + "incidentsTime=" + incidentsTime
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any SymantecSESOffset, not only this class, and compares through its accessors;
        // a null time matches only a null time.
        if (o instanceof SymantecSESOffset that) {
            return this.type.equals(that.type())
                    && (this.incidentsTime == null ? that.incidentsTime() == null : this.incidentsTime.equals(that.incidentsTime()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as h = h * 1000003 ^ fieldHash, with int overflow wrapping. A
        // null time adds 0, so an offset without a time hashes to (1000003 ^ type.hashCode()) *
        // 1000003.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= (incidentsTime == null) ? 0 : incidentsTime.hashCode();
        return h$;
    }

    static final class Builder extends SymantecSESOffset.Builder {
        private String type;
        private DateTime incidentsTime;

        Builder() {
        }

        @Override
        public SymantecSESOffset.Builder type(String type) {
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public SymantecSESOffset.Builder incidentsTime(@Nullable DateTime incidentsTime) {
            this.incidentsTime = incidentsTime;
            return this;
        }

        @Override
        public SymantecSESOffset build() {
            // Builders from SymantecSESOffset.builder() already carry the type, so this only trips
            // for a bare Builder whose type was never set.
            if (this.type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            return new AutoValue_SymantecSESOffset(
                    this.type,
                    this.incidentsTime);
        }
    }
}
