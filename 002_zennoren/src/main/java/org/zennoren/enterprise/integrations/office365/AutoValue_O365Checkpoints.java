/*
 * Immutable value with a required type string and five nullable per-workload times; Jackson uses
 * the o365_*_checkpoint property names for the times. Instances come only from Builder, whose
 * build insists on a type. equals and hashCode both cover all six fields, so they agree.
 */
package org.zennoren.enterprise.integrations.office365;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * The private constructor makes the nested Builder the only way to create one.
 */
final class AutoValue_O365Checkpoints extends O365Checkpoints {
    private final String type;
    /**
     * Each time may still be null after build, so callers must handle an unset time.
     */
    private final @Nullable DateTime azureActiveDirectoryTime;
    private final @Nullable DateTime exchangeTime;
    private final @Nullable DateTime sharePointTime;
    private final @Nullable DateTime generalTime;
    private final @Nullable DateTime dlpTime;

    private AutoValue_O365Checkpoints(
            String type,
            @Nullable DateTime azureActiveDirectoryTime,
            @Nullable DateTime exchangeTime,
            @Nullable DateTime sharePointTime,
            @Nullable DateTime generalTime,
            @Nullable DateTime dlpTime) {
        this.type = type;
        this.azureActiveDirectoryTime = azureActiveDirectoryTime;
        this.exchangeTime = exchangeTime;
        this.sharePointTime = sharePointTime;
        this.generalTime = generalTime;
        this.dlpTime = dlpTime;
    }

    /**
     * Serialized as "type"; the five times use the o365_ names below.
     */
    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("o365_azure_active_directory_checkpoint")
    @Override
    public @Nullable DateTime azureActiveDirectoryTime() {
        return azureActiveDirectoryTime;
    }

    @JsonProperty("o365_exchange_checkpoint")
    @Override
    public @Nullable DateTime exchangeTime() {
        return exchangeTime;
    }

    @JsonProperty("o365_sharepoint_checkpoint")
    @Override
    public @Nullable DateTime sharePointTime() {
        return sharePointTime;
    }

    @JsonProperty("o365_general_checkpoint")
    @Override
    public @Nullable DateTime generalTime() {
        return generalTime;
    }

    @JsonProperty("o365_dlp_checkpoint")
    @Override
    public @Nullable DateTime dlpTime() {
        return dlpTime;
    }

    @Override
    public String toString() {
        // Uses the Java field names and prints null for unset times.
        return "O365Checkpoints{"
            + "type=" + type + ", "
            + "azureActiveDirectoryTime=" + azureActiveDirectoryTime + ", "
            + "exchangeTime=" + exchangeTime + ", "
            + "sharePointTime=" + sharePointTime + ", "
            + "generalTime=" + generalTime + ", "
            + "dlpTime=" + dlpTime
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares through accessors, so any O365Checkpoints with the same six values is equal,
        // not only instances of this class.
        if (o instanceof O365Checkpoints that) {
            // Two null times match. DateTime.equals also compares chronology and zone, so the same
            // instant in two zones is not equal.
            return this.type.equals(that.type())
                    && (this.azureActiveDirectoryTime == null ? that.azureActiveDirectoryTime() == null : this.azureActiveDirectoryTime.equals(that.azureActiveDirectoryTime()))
                    && (this.exchangeTime == null ? that.exchangeTime() == null : this.exchangeTime.equals(that.exchangeTime()))
                    && (this.sharePointTime == null ? that.sharePointTime() == null : this.sharePointTime.equals(that.sharePointTime()))
                    && (this.generalTime == null ? that.generalTime() == null : this.generalTime.equals(that.generalTime()))
                    && (this.dlpTime == null ? that.dlpTime() == null : this.dlpTime.equals(that.dlpTime()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then
        // XORs in the field's hash; int overflow simply wraps.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        // Null adds 0, so a null time and a time whose hash is 0 mix in alike; equals still tells
        // them apart.
        h$ ^= (azureActiveDirectoryTime == null) ? 0 : azureActiveDirectoryTime.hashCode();
        h$ *= 1000003;
        h$ ^= (exchangeTime == null) ? 0 : exchangeTime.hashCode();
        h$ *= 1000003;
        h$ ^= (sharePointTime == null) ? 0 : sharePointTime.hashCode();
        h$ *= 1000003;
        h$ ^= (generalTime == null) ? 0 : generalTime.hashCode();
        h$ *= 1000003;
        h$ ^= (dlpTime == null) ? 0 : dlpTime.hashCode();
        return h$;
    }

    /**
     * Mutable builder; each setter stores its value and returns the builder for chaining.
     */
    static final class Builder extends O365Checkpoints.Builder {
        private String type;
        private DateTime azureActiveDirectoryTime;
        private DateTime exchangeTime;
        private DateTime sharePointTime;
        private DateTime generalTime;
        private DateTime dlpTime;

        Builder() {
        }

        @Override
        public O365Checkpoints.Builder type(String type) {
            // Rejects null at once with a NullPointerException, before build is reached.
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public O365Checkpoints.Builder azureActiveDirectoryTime(@Nullable DateTime azureActiveDirectoryTime) {
            // The time setters accept null, which clears a value set earlier.
            this.azureActiveDirectoryTime = azureActiveDirectoryTime;
            return this;
        }

        @Override
        public O365Checkpoints.Builder exchangeTime(@Nullable DateTime exchangeTime) {
            this.exchangeTime = exchangeTime;
            return this;
        }

        @Override
        public O365Checkpoints.Builder sharePointTime(@Nullable DateTime sharePointTime) {
            this.sharePointTime = sharePointTime;
            return this;
        }

        @Override
        public O365Checkpoints.Builder generalTime(@Nullable DateTime generalTime) {
            this.generalTime = generalTime;
            return this;
        }

        @Override
        public O365Checkpoints.Builder dlpTime(@Nullable DateTime dlpTime) {
            this.dlpTime = dlpTime;
            return this;
        }

        @Override
        public O365Checkpoints build() {
            // Only type is required; times left unset stay null.
            if (this.type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            // Copies the current values into a new instance, so the builder can be changed and
            // built again without affecting earlier results.
            return new AutoValue_O365Checkpoints(
                    this.type,
                    this.azureActiveDirectoryTime,
                    this.exchangeTime,
                    this.sharePointTime,
                    this.generalTime,
                    this.dlpTime);
        }
    }
}
