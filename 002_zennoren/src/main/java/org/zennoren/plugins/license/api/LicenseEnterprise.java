/*
 * Holds the enterprise limits a license carries: cluster ids, node count, remote-check policy,
 * traffic limit with its check window and allowed violations, and the expiration warning window.
 * It is built directly, from traffic claims, or by Jackson. For JSON, the abstract AutoValue
 * builder is created through its create factory, and its annotated setters receive the snake_case
 * keys that the accessors also use on output.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.Duration;
import java.util.Set;

import org.zennoren.plugins.license.api.claims.TrafficEnterpriseClaims;

@AutoValue
@JsonDeserialize(builder = LicenseEnterprise.Builder.class)
public abstract class LicenseEnterprise {
    /**
     * Each key is used on both an accessor and its builder setter, keeping written and read names
     * identical.
     */
    private static final String FIELD_CLUSTER_IDS = "cluster_ids";
    private static final String FIELD_NUMBER_OF_NODES = "number_of_nodes";
    private static final String FIELD_REQUIRE_REMOTE_CHECK = "require_remote_check";
    private static final String FIELD_ALLOWED_REMOTE_CHECK_FAILURES = "allowed_remote_check_failures";
    private static final String FIELD_TRAFFIC_LIMIT = "traffic_limit";
    private static final String FIELD_TRAFFIC_CHECK_RANGE = "traffic_check_range";
    private static final String FIELD_ALLOWED_TRAFFIC_VIOLATIONS = "allowed_traffic_violations";
    private static final String FIELD_EXPIRATION_WARNING_RANGE = "expiration_warning_range";

    @JsonProperty(FIELD_CLUSTER_IDS)
    public abstract Set<String> clusterIds();

    @JsonProperty(FIELD_NUMBER_OF_NODES)
    public abstract int numberOfNodes();

    @JsonProperty(FIELD_REQUIRE_REMOTE_CHECK)
    public abstract boolean requireRemoteCheck();

    @JsonProperty(FIELD_ALLOWED_REMOTE_CHECK_FAILURES)
    public abstract int allowedRemoteCheckFailures();

    @JsonProperty(FIELD_TRAFFIC_LIMIT)
    public abstract long trafficLimit();

    @JsonProperty(FIELD_TRAFFIC_CHECK_RANGE)
    public abstract Duration trafficCheckRange();

    @JsonProperty(FIELD_ALLOWED_TRAFFIC_VIOLATIONS)
    public abstract int allowedTrafficViolations();

    @JsonProperty(FIELD_EXPIRATION_WARNING_RANGE)
    public abstract Duration expirationWarningRange();

    /**
     * Copies every setting from the traffic claims except the node count.
     */
    public static LicenseEnterprise fromTrafficClaims(TrafficEnterpriseClaims claims) {
        return builder()
                .clusterIds(claims.clusterIds())
                .numberOfNodes(Integer.MAX_VALUE)
                .requireRemoteCheck(claims.requireRemoteCheck())
                .allowedRemoteCheckFailures(claims.allowedRemoteCheckFailures())
                .trafficLimit(claims.trafficLimit())
                .trafficCheckRange(claims.trafficCheckRange())
                .allowedTrafficViolations(claims.allowedTrafficViolations())
                .expirationWarningRange(claims.expirationWarningRange())
                .build();
    }

    /**
     * Routes through create() so code and Jackson obtain the builder the same way.
     */
    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Jackson calls this factory to get a concrete generated builder, then the annotated
         * setters, then build().
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LicenseEnterprise.Builder();
        }

        @JsonProperty(FIELD_CLUSTER_IDS)
        public abstract Builder clusterIds(Set<String> clusterIds);

        @JsonProperty(FIELD_NUMBER_OF_NODES)
        public abstract Builder numberOfNodes(int numberOfNodes);

        @JsonProperty(FIELD_REQUIRE_REMOTE_CHECK)
        public abstract Builder requireRemoteCheck(boolean requireRemoteCheck);

        @JsonProperty(FIELD_ALLOWED_REMOTE_CHECK_FAILURES)
        public abstract Builder allowedRemoteCheckFailures(int allowedRemoteCheckFailures);

        @JsonProperty(FIELD_TRAFFIC_LIMIT)
        public abstract Builder trafficLimit(long trafficLimit);

        @JsonProperty(FIELD_TRAFFIC_CHECK_RANGE)
        public abstract Builder trafficCheckRange(Duration trafficCheckRange);

        @JsonProperty(FIELD_ALLOWED_TRAFFIC_VIOLATIONS)
        public abstract Builder allowedTrafficViolations(int allowedTrafficViolations);

        @JsonProperty(FIELD_EXPIRATION_WARNING_RANGE)
        public abstract Builder expirationWarningRange(Duration expirationWarningRange);

        public abstract LicenseEnterprise build();
    }

}
