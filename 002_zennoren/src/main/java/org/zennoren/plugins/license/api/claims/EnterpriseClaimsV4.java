/*
 * Holds enterprise license claims as an immutable value that Jackson reads through the nested
 * Builder. Jackson calls Builder.create, sets each property by its JSON name, then calls build.
 * Code builds the same value through builder(), or copies and changes an existing one with
 * toBuilder.
 */
package org.zennoren.plugins.license.api.claims;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.Duration;
import java.util.Set;

/**
 * The V2 enterprise claims plus the point at which traffic is measured. All eight properties must
 * be present in the JSON.
 */
@AutoValue
@JsonDeserialize(builder = EnterpriseClaimsV4.Builder.class)
public abstract class EnterpriseClaimsV4 implements TrafficEnterpriseClaims {
    /**
     * Each JSON name is used on both the accessor and the matching builder setter, so written and
     * read JSON use the same keys; renaming a constant changes both sides.
     */
    private static final String CLUSTER_IDS = "cluster_ids";
    private static final String REQUIRE_REMOTE_CHECK = "require_remote_check";
    private static final String ALLOWED_REMOTE_CHECK_FAILURES = "allowed_remote_check_failures";
    private static final String TRAFFIC_LIMIT = "traffic_limit";
    private static final String TRAFFIC_CHECK_RANGE = "traffic_check_range";
    private static final String ALLOWED_TRAFFIC_VIOLATIONS = "allowed_traffic_violations";
    private static final String EXPIRATION_WARNING_RANGE = "expiration_warning_range";
    private static final String MEASUREMENT_POINT = "measurement_point";

    /**
     * Where the licensed traffic is counted: on the output of the cluster or on the indexed input.
     */
    public enum MeasurementPoint {
        /**
         * The JSON forms are "output" and "input_indexed", not the enum constant names. With
         * Jackson's default settings, any other string fails to deserialize.
         */
        @JsonProperty("output") OUTPUT,
        @JsonProperty("input_indexed") INPUT_INDEXED
    }

    @Override
    @JsonProperty(CLUSTER_IDS)
    public abstract Set<String> clusterIds();

    @Override
    @JsonProperty(REQUIRE_REMOTE_CHECK)
    public abstract boolean requireRemoteCheck();

    @Override
    @JsonProperty(ALLOWED_REMOTE_CHECK_FAILURES)
    public abstract int allowedRemoteCheckFailures();

    @Override
    @JsonProperty(TRAFFIC_LIMIT)
    public abstract long trafficLimit();

    @Override
    @JsonProperty(TRAFFIC_CHECK_RANGE)
    public abstract Duration trafficCheckRange();

    @Override
    @JsonProperty(ALLOWED_TRAFFIC_VIOLATIONS)
    public abstract int allowedTrafficViolations();

    @Override
    @JsonProperty(EXPIRATION_WARNING_RANGE)
    public abstract Duration expirationWarningRange();

    @JsonProperty(MEASUREMENT_POINT)
    public abstract MeasurementPoint measurementPoint();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Returns a builder preset with this instance's values, so a copy can differ in one property
     * without restating the others.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Marked as the creator, so Jackson obtains the builder here before applying the
         * properties. builder() delegates here too, so both paths start from the same empty
         * builder.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_EnterpriseClaimsV4.Builder();
        }

        @JsonProperty(CLUSTER_IDS)
        public abstract Builder clusterIds(Set<String> clusterIds);

        @JsonProperty(REQUIRE_REMOTE_CHECK)
        public abstract Builder requireRemoteCheck(boolean requireRemoteCheck);

        @JsonProperty(ALLOWED_REMOTE_CHECK_FAILURES)
        public abstract Builder allowedRemoteCheckFailures(int allowedRemoteCheckFailures);

        @JsonProperty(TRAFFIC_LIMIT)
        public abstract Builder trafficLimit(long trafficLimit);

        @JsonProperty(TRAFFIC_CHECK_RANGE)
        public abstract Builder trafficCheckRange(Duration trafficCheckRange);

        @JsonProperty(ALLOWED_TRAFFIC_VIOLATIONS)
        public abstract Builder allowedTrafficViolations(int allowedTrafficViolations);

        @JsonProperty(EXPIRATION_WARNING_RANGE)
        public abstract Builder expirationWarningRange(Duration expirationWarningRange);

        @JsonProperty(MEASUREMENT_POINT)
        public abstract Builder measurementPoint(MeasurementPoint measurementPoint);

        public abstract EnterpriseClaimsV4 build();
    }
}
