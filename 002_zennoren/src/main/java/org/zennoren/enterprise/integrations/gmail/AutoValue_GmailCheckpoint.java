/*
 * Immutable value behind GmailCheckpoint. Its fields are set once through the nested Builder, its
 * accessors carry the JSON names, and equality covers type and gmailTime.
 */
package org.zennoren.enterprise.integrations.gmail;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_GmailCheckpoint extends GmailCheckpoint {
    private final String type;
    /**
     * May be null. equals and hashCode treat null as a value of its own.
     */
    private final @Nullable DateTime gmailTime;

    private AutoValue_GmailCheckpoint(
            String type,
            @Nullable DateTime gmailTime) {
        this.type = type;
        this.gmailTime = gmailTime;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("gmail_checkpoint")
    @Override
    public @Nullable DateTime gmailTime() {
        return gmailTime;
    }

    @Override
    public String toString() {
        return "GmailCheckpoint{"
            + "type=" + type + ", "
            + "gmailTime=" + gmailTime
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof GmailCheckpoint that) {
            // Compares through that's accessors, so any GmailCheckpoint with the same type and
            // time counts as equal.
            return this.type.equals(that.type())
                    && (this.gmailTime == null ? that.gmailTime() == null : this.gmailTime.equals(that.gmailTime()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1, then for each field multiplies by 1000003 and xors the field's hash, using
        // 0 for a null time. After the first field, h$ is 1000003 xor type.hashCode(). Int
        // overflow wraps.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= (gmailTime == null) ? 0 : gmailTime.hashCode();
        return h$;
    }

    static final class Builder extends GmailCheckpoint.Builder {
        private String type;
        private DateTime gmailTime;

        Builder() {
        }

        @Override
        public GmailCheckpoint.Builder type(String type) {
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public GmailCheckpoint.Builder gmailTime(@Nullable DateTime gmailTime) {
            this.gmailTime = gmailTime;
            return this;
        }

        @Override
        public GmailCheckpoint build() {
            // A builder from GmailCheckpoint.builder() already has type set, so only gmailTime can
            // be left unset.
            if (this.type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            return new AutoValue_GmailCheckpoint(
                    this.type,
                    this.gmailTime);
        }
    }
}
