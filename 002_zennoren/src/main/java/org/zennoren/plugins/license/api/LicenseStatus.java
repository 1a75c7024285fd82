package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Deserialized through the Builder. Because create() is the JSON creator, any field missing from
 * the input takes the defaults set there.
 */
@AutoValue
@JsonDeserialize(builder = LicenseStatus.Builder.class)
public abstract class LicenseStatus {
    public static final String FIELD_VIOLATED = "violated";
    public static final String FIELD_EXPIRED = "expired";
    public static final String FIELD_EXPIRATION_UPCOMING = "expiration_upcoming";
    public static final String FIELD_EXPIRED_SINCE = "expired_since";
    public static final String FIELD_EXPIRES_IN = "expires_in";
    public static final String FIELD_TRIAL = "trial";
    public static final String FIELD_LICENSE = "license";
    public static final String FIELD_TRAFFIC_LIMIT_VIOLATIONS = "traffic_limit_violations";
    public static final String FIELD_TRAFFIC_EXCEEDED = "traffic_exceeded";
    public static final String FIELD_CLUSTER_NOT_COVERED = "cluster_not_covered";
    public static final String FIELD_NODES_EXCEEDED = "nodes_exceeded";
    public static final String FIELD_REMOTE_CHECKS_FAILED = "remote_checks_failed";
    public static final String FIELD_VALID = "valid";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_AUDIENCE = "audience";

    /**
     * Returns {@code true} if the license is in violation.
     * @return {@code true} if the license is in violation
     */
    @JsonProperty(FIELD_VIOLATED)
    public abstract boolean violated();

    /**
     * Returns {@code true} if the license has been expired.
     * @return {@code true} if the license has been expired
     */
    @JsonProperty(FIELD_EXPIRED)
    public abstract boolean expired();

    /**
     * Returns {@code true} if the license is going to expire soon.
     * @return {@code true} if the license is going to expire
     */
    @JsonProperty(FIELD_EXPIRATION_UPCOMING)
    public abstract boolean expirationUpcoming();

    /**
     * Returns a {@code Duration} object with the time span that has passed since the license expired.
     * The value is zero if the license has not expired yet.
     * @return the time span that has passed since the license expired
     */
    @JsonProperty(FIELD_EXPIRED_SINCE)
    public abstract Duration expiredSince();

    /**
     * Returns a {@code Duration} object with the time span until the license will expire.
     * The value is zero if the license has already expired.
     * @return the time span until the license will expire
     */
    @JsonProperty(FIELD_EXPIRES_IN)
    public abstract Duration expiresIn();

    /**
     * Returns {@code true} if the license is only a trial license.
     * @return {@code true} if the license is a trial license
     */
    @JsonProperty(FIELD_TRIAL)
    public abstract boolean trial();

    /**
     * Returns the license which has been validated by this {@code LicenseStatus} object.
     * @return the license
     */
    @JsonProperty(FIELD_LICENSE)
    public abstract License license();

    /**
     * Returns the list of dates when the traffic limit has been exceeded.
     * @return the list of dates
     */
    @JsonProperty(FIELD_TRAFFIC_LIMIT_VIOLATIONS)
    public abstract List<DateTime> trafficLimitViolations();

    /**
     * Returns {@code true} if the traffic limit has been exceeded.
     * @return {@code true} if the traffic limit has been exceeded
     */
    @JsonProperty(FIELD_TRAFFIC_EXCEEDED)
    public abstract boolean trafficExceeded();

    /**
     * Returns {@code true} if the cluster is not covered by the license.
     * @return {@code true} if the cluster is not covered
     */
    @JsonProperty(FIELD_CLUSTER_NOT_COVERED)
    public abstract boolean clusterNotCovered();

    /**
     * Returns {@code true} if the number of nodes count has been exceeded.
     * @return {@code true} if the node count has been exceeded
     */
    @JsonProperty(FIELD_NODES_EXCEEDED)
    public abstract boolean nodesExceeded();

    /**
     * Returns {@code true} if too many remote check failures occurred.
     * @return {@code true} if there have been too many remote check failures
     */
    @JsonProperty(FIELD_REMOTE_CHECKS_FAILED)
    public abstract boolean remoteChecksFailed();

    /**
     * Returns {@code true} if the license is neither violated nor expired.
     * @return {@code true} if the license is valid
     */
    @JsonProperty(value = FIELD_VALID, access = JsonProperty.Access.READ_ONLY)
    public boolean valid() {
        // Derived from violated and expired rather than stored. It is read-only, so it is written
        // to JSON but ignored on input, and the Builder has no setter for it.
        return !this.violated() && !this.expired();
    }

    /**
     * Returns {@code true} if the license is currently active.
     * @return {@code true} if license is active
     */
    @JsonProperty(FIELD_ACTIVE)
    public abstract boolean active();

    /**
     * Returns the licensee of the license.
     * @return the licensee
     */
    @JsonProperty(FIELD_AUDIENCE)
    public abstract Licensee audience();

    /**
     * Returns the traffic limit of this status.
     */
    public abstract long trafficLimit();

    /**
     * Delegates to the license and is null when the license has no contract.
     */
    @Nullable
    public String contractId() {
        return license().contractId();
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    /**
     * Delegates to the license.
     */
    public String subject() {
        return this.license().subject();
    }

    /**
     * Delegates to the license, so it is the license's own date and not one derived from
     * expiresIn.
     */
    public ZonedDateTime expirationDate(){
        return this.license().expirationDate();
    }

    public boolean isDrawDownLicense(){
        return this.license().isDrawDownLicense();
    }

    @AutoValue.Builder
    @SuppressWarnings("unused")
    public abstract static class Builder {
        @JsonProperty(FIELD_VIOLATED)
        public abstract Builder violated(boolean violated);

        @JsonProperty(FIELD_EXPIRED)
        public abstract Builder expired(boolean expired);

        @JsonProperty(FIELD_EXPIRATION_UPCOMING)
        public abstract Builder expirationUpcoming(boolean expirationUpcoming);

        @JsonProperty(FIELD_EXPIRED_SINCE)
        public abstract Builder expiredSince(Duration expiredSince);

        @JsonProperty(FIELD_EXPIRES_IN)
        public abstract Builder expiresIn(Duration expiresIn);

        @JsonProperty(FIELD_TRIAL)
        public abstract Builder trial(boolean trial);

        @JsonProperty(FIELD_LICENSE)
        public abstract Builder license(License license);

        @JsonProperty(FIELD_TRAFFIC_LIMIT_VIOLATIONS)
        public abstract Builder trafficLimitViolations(List<DateTime> trafficLimitViolations);

        @JsonProperty(FIELD_TRAFFIC_EXCEEDED)
        public abstract Builder trafficExceeded(boolean trafficExceeded);

        @JsonProperty(FIELD_CLUSTER_NOT_COVERED)
        public abstract Builder clusterNotCovered(boolean clusterIdMismatch);

        @JsonProperty(FIELD_NODES_EXCEEDED)
        public abstract Builder nodesExceeded(boolean nodesExceeded);

        @JsonProperty(FIELD_REMOTE_CHECKS_FAILED)
        public abstract Builder remoteChecksFailed(boolean remoteChecksFailed);

        @JsonProperty(FIELD_ACTIVE)
        public abstract Builder active(boolean active);

        @JsonProperty(FIELD_AUDIENCE)
        public abstract Builder audience(Licensee audience);

        public abstract Builder trafficLimit(long limit);

        public abstract LicenseStatus build();

        /**
         * Every flag starts false, both durations start at zero, the violation list starts empty
         * and the traffic limit starts at 0. No defaults are set for license and audience, so
         * build() fails unless both are set.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LicenseStatus.Builder()
                    .trial(false)
                    .clusterNotCovered(false)
                    .trafficLimit(0)
                    .trafficLimitViolations(Collections.emptyList())
                    .trafficExceeded(false)
                    .nodesExceeded(false)
                    .remoteChecksFailed(false)
                    .violated(false)
                    .expired(false)
                    .expirationUpcoming(false)
                    .expiredSince(Duration.ofDays(0))
                    .expiresIn(Duration.ofDays(0))
                    .active(false);
        }
    }
}
