/*
 * Immutable value implementing GraphCheckpoints: a type name plus three nullable times, one for
 * each Graph log. Instances come only from the nested Builder, since the constructor is private,
 * and build rejects a missing type. equals, hashCode and toString cover all four fields, so
 * checkpoints with the same type and times behave as one value.
 */
package org.zennoren.enterprise.integrations.microsoftgraph;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_GraphCheckpoints extends GraphCheckpoints {
    /**
     * Never null: Builder.type rejects null and build requires it to be set.
     */
    private final String type;
    private final @Nullable DateTime signInsTime;
    private final @Nullable DateTime directoryAuditsTime;
    private final @Nullable DateTime securityAlertsTime;

    /**
     * Takes the fields in the order build passes them: type, sign-ins, directory audits, security
     * alerts.
     */
    private AutoValue_GraphCheckpoints(
            String type,
            @Nullable DateTime signInsTime,
            @Nullable DateTime directoryAuditsTime,
            @Nullable DateTime securityAlertsTime) {
        this.type = type;
        this.signInsTime = signInsTime;
        this.directoryAuditsTime = directoryAuditsTime;
        this.securityAlertsTime = securityAlertsTime;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    /**
     * The JSON names here match the ones declared on GraphCheckpoints, so a saved checkpoint reads
     * back into the same fields.
     */
    @JsonProperty("graph_sign_ins_checkpoint")
    @Override
    public @Nullable DateTime signInsTime() {
        return signInsTime;
    }

    @JsonProperty("graph_directory_audits_checkpoint")
    @Override
    public @Nullable DateTime directoryAuditsTime() {
        return directoryAuditsTime;
    }

    @JsonProperty("graph_security_alerts_checkpoint")
    @Override
    public @Nullable DateTime securityAlertsTime() {
        return securityAlertsTime;
    }

    @Override
    public String toString() {
        // Prints null times as "null", for example GraphCheckpoints{type=graph_checkpoint,
        // signInsTime=null, ...} before any log has been read.
        return "GraphCheckpoints{"
            + "type=" + type + ", "
            + "signInsTime=" + signInsTime + ", "
            + "directoryAuditsTime=" + directoryAuditsTime + ", "
            + "securityAlertsTime=" + securityAlertsTime
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any GraphCheckpoints through its accessors, not only this class; a null time
        // equals only a null time, and a set time is compared with DateTime.equals.
        if (o instanceof GraphCheckpoints that) {
            return this.type.equals(that.type())
                    && (this.signInsTime == null ? that.signInsTime() == null : this.signInsTime.equals(that.signInsTime()))
                    && (this.directoryAuditsTime == null ? that.directoryAuditsTime() == null : this.directoryAuditsTime.equals(that.directoryAuditsTime()))
                    && (this.securityAlertsTime == null ? that.securityAlertsTime() == null : this.securityAlertsTime.equals(that.securityAlertsTime()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in a fixed order, multiplies by the constant and xors in
        // the field's hash; a null time adds 0, so equal checkpoints give equal hashes.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= (signInsTime == null) ? 0 : signInsTime.hashCode();
        h$ *= 1000003;
        h$ ^= (directoryAuditsTime == null) ? 0 : directoryAuditsTime.hashCode();
        h$ *= 1000003;
        h$ ^= (securityAlertsTime == null) ? 0 : securityAlertsTime.hashCode();
        return h$;
    }

    /**
     * Collects values until build; each setter returns this builder so calls chain, and setting a
     * field twice keeps the last value.
     */
    static final class Builder extends GraphCheckpoints.Builder {
        private String type;
        private DateTime signInsTime;
        private DateTime directoryAuditsTime;
        private DateTime securityAlertsTime;

        Builder() {
        }

        @Override
        public GraphCheckpoints.Builder type(String type) {
            // A null type fails at once with NullPointerException rather than later in build.
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        /**
         * Time setters accept null, which GraphTransport uses to copy an unread log's empty time.
         */
        @Override
        public GraphCheckpoints.Builder signInsTime(@Nullable DateTime signInsTime) {
            this.signInsTime = signInsTime;
            return this;
        }

        @Override
        public GraphCheckpoints.Builder directoryAuditsTime(@Nullable DateTime directoryAuditsTime) {
            this.directoryAuditsTime = directoryAuditsTime;
            return this;
        }

        @Override
        public GraphCheckpoints.Builder securityAlertsTime(@Nullable DateTime securityAlertsTime) {
            this.securityAlertsTime = securityAlertsTime;
            return this;
        }

        @Override
        public GraphCheckpoints build() {
            // Only a builder whose type was never set gets here; GraphCheckpoints.builder presets
            // the type, so checkpoints made through it pass this check.
            if (this.type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            return new AutoValue_GraphCheckpoints(
                    this.type,
                    this.signInsTime,
                    this.directoryAuditsTime,
                    this.securityAlertsTime);
        }
    }
}
