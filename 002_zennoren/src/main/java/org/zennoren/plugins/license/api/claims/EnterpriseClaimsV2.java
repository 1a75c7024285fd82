/*
 * Holds the licence claims that govern cluster IDs, remote checks, traffic limits and expiry
 * warnings as an immutable value, with AutoValue generating the implementation and its builder.
 * Jackson reads JSON through the builder. It obtains an empty builder from create(), calls the
 * setter bound to each snake_case key, then calls build(). The getters and setters share the same
 * key constants, so both directions use the same names.
 */
package org.zennoren.plugins.license.api.claims;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.Duration;
import java.util.Set;

@AutoValue
@JsonDeserialize(builder = EnterpriseClaimsV2.Builder.class)
public abstract class EnterpriseClaimsV2 implements TrafficEnterpriseClaims {

    /**
     * The getters and the builder setters both use these keys, so changing one constant renames
     * the property for reading and writing alike.
     */
    private static final String CLUSTER_IDS = "cluster_ids";
    private static final String REQUIRE_REMOTE_CHECK = "require_remote_check";
    private static final String ALLOWED_REMOTE_CHECK_FAILURES = "allowed_remote_check_failures";
    private static final String TRAFFIC_LIMIT = "traffic_limit";
    private static final String TRAFFIC_CHECK_RANGE = "traffic_check_range";
    private static final String ALLOWED_TRAFFIC_VIOLATIONS = "allowed_traffic_violations";
    private static final String EXPIRATION_WARNING_RANGE = "expiration_warning_range";

    @JsonProperty(CLUSTER_IDS)
    public abstract Set<String> clusterIds();

    @JsonProperty(REQUIRE_REMOTE_CHECK)
    public abstract boolean requireRemoteCheck();

    @JsonProperty(ALLOWED_REMOTE_CHECK_FAILURES)
    public abstract int allowedRemoteCheckFailures();

    @JsonProperty(TRAFFIC_LIMIT)
    public abstract long trafficLimit();

    @JsonProperty(TRAFFIC_CHECK_RANGE)
    public abstract Duration trafficCheckRange();

    @JsonProperty(ALLOWED_TRAFFIC_VIOLATIONS)
    public abstract int allowedTrafficViolations();

    @JsonProperty(EXPIRATION_WARNING_RANGE)
    public abstract Duration expirationWarningRange();

    /**
     * Delegates to create() so that code and Jackson start from the same kind of empty builder.
     */
    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Returns a builder prefilled with this instance's values, so a modified copy can be built
     * while this instance stays unchanged.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonCreator
        public static Builder create() {
            return new AutoValue_EnterpriseClaimsV2.Builder();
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

        /**
         * The AutoValue build() fails if any of the seven properties was never set, so JSON that
         * omits a key is rejected rather than defaulting to zero or false.
         */
        public abstract EnterpriseClaimsV2 build();
    }
}
