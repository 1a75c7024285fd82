/*
 * Holds an immutable set of eight enterprise claims: cluster ids, a remote-check flag and its
 * allowed failures, a traffic limit with its check range and allowed violations, an expiration
 * warning range and a MeasurementPoint. Values go in through the nested Builder, whose build()
 * checks that all eight were supplied before it calls the private constructor. They come out
 * through accessors named for snake_case JSON keys. toBuilder reverses this by loading a new
 * Builder from an existing instance. equals and hashCode cover all eight values.
 */
package org.zennoren.plugins.license.api.claims;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Set;

import org.jspecify.annotations.Nullable;

final class AutoValue_EnterpriseClaimsV4 extends EnterpriseClaimsV4 {
    private final Set<String> clusterIds;
    private final boolean requireRemoteCheck;
    private final int allowedRemoteCheckFailures;
    private final long trafficLimit;
    private final Duration trafficCheckRange;
    private final int allowedTrafficViolations;
    private final Duration expirationWarningRange;
    /**
     * Required like the other fields, with no default value.
     */
    private final MeasurementPoint measurementPoint;

    /**
     * Only Builder.build calls this, after confirming that clusterIds, both Durations and
     * measurementPoint are non-null.
     */
    private AutoValue_EnterpriseClaimsV4(
            Set<String> clusterIds,
            boolean requireRemoteCheck,
            int allowedRemoteCheckFailures,
            long trafficLimit,
            Duration trafficCheckRange,
            int allowedTrafficViolations,
            Duration expirationWarningRange,
            MeasurementPoint measurementPoint) {
        this.clusterIds = clusterIds;
        this.requireRemoteCheck = requireRemoteCheck;
        this.allowedRemoteCheckFailures = allowedRemoteCheckFailures;
        this.trafficLimit = trafficLimit;
        this.trafficCheckRange = trafficCheckRange;
        this.allowedTrafficViolations = allowedTrafficViolations;
        this.expirationWarningRange = expirationWarningRange;
        this.measurementPoint = measurementPoint;
    }

    @Override
    @JsonProperty("cluster_ids")
    public Set<String> clusterIds() {
        return clusterIds;
    }

    @Override
    @JsonProperty("require_remote_check")
    public boolean requireRemoteCheck() {
        return requireRemoteCheck;
    }

    @Override
    @JsonProperty("allowed_remote_check_failures")
    public int allowedRemoteCheckFailures() {
        return allowedRemoteCheckFailures;
    }

    @Override
    @JsonProperty("traffic_limit")
    public long trafficLimit() {
        return trafficLimit;
    }

    @Override
    @JsonProperty("traffic_check_range")
    public Duration trafficCheckRange() {
        return trafficCheckRange;
    }

    @Override
    @JsonProperty("allowed_traffic_violations")
    public int allowedTrafficViolations() {
        return allowedTrafficViolations;
    }

    @Override
    @JsonProperty("expiration_warning_range")
    public Duration expirationWarningRange() {
        return expirationWarningRange;
    }

    @Override
    @JsonProperty("measurement_point")
    public MeasurementPoint measurementPoint() {
        return measurementPoint;
    }

    @Override
    public String toString() {
        // Uses Java property names and each value's own toString, measurementPoint included.
        return "EnterpriseClaimsV4{clusterIds=" + clusterIds + ", requireRemoteCheck=" + requireRemoteCheck
                + ", allowedRemoteCheckFailures=" + allowedRemoteCheckFailures + ", trafficLimit=" + trafficLimit
                + ", trafficCheckRange=" + trafficCheckRange + ", allowedTrafficViolations=" + allowedTrafficViolations
                + ", expirationWarningRange=" + expirationWarningRange + ", measurementPoint=" + measurementPoint + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // Equal to any EnterpriseClaimsV4 whose accessors return equal values; measurementPoint is
        // compared with its own equals.
        if (o instanceof EnterpriseClaimsV4 that) {
            return clusterIds.equals(that.clusterIds()) && requireRemoteCheck == that.requireRemoteCheck()
                    && allowedRemoteCheckFailures == that.allowedRemoteCheckFailures()
                    && trafficLimit == that.trafficLimit() && trafficCheckRange.equals(that.trafficCheckRange())
                    && allowedTrafficViolations == that.allowedTrafficViolations()
                    && expirationWarningRange.equals(that.expirationWarningRange())
                    && measurementPoint.equals(that.measurementPoint());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Applies the same h = (h * 1000003) ^ part step to each of the eight fields in order, and
        // int overflow wraps silently; reordering the fields would change every hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= clusterIds.hashCode();
        h$ *= 1000003;
        // These are the Boolean.hashCode values: 1231 for true and 1237 for false.
        h$ ^= requireRemoteCheck ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= allowedRemoteCheckFailures;
        h$ *= 1000003;
        // XORs the high and low halves together; for example, a trafficLimit of -1 contributes 0,
        // because its two all-ones halves cancel.
        h$ ^= (int) (trafficLimit >>> 32 ^ trafficLimit);
        h$ *= 1000003;
        h$ ^= trafficCheckRange.hashCode();
        h$ *= 1000003;
        h$ ^= allowedTrafficViolations;
        h$ *= 1000003;
        h$ ^= expirationWarningRange.hashCode();
        h$ *= 1000003;
        h$ ^= measurementPoint.hashCode();
        return h$;
    }

    @Override
    public EnterpriseClaimsV4.Builder toBuilder() {
        // Returns a separate Builder loaded from this instance; building from it unchanged gives
        // an equal object.
        return new AutoValue_EnterpriseClaimsV4.Builder(this);
    }

    static final class Builder extends EnterpriseClaimsV4.Builder {
        private @Nullable Set<String> clusterIds;
        private boolean requireRemoteCheck;
        private int allowedRemoteCheckFailures;
        private long trafficLimit;
        private @Nullable Duration trafficCheckRange;
        private int allowedTrafficViolations;
        private @Nullable Duration expirationWarningRange;
        private @Nullable MeasurementPoint measurementPoint;
        /**
         * set$0 covers only the four primitives (bits 0 to 3 for requireRemoteCheck,
         * allowedRemoteCheckFailures, trafficLimit and allowedTrafficViolations).
         * measurementPoint, like the other objects, is tracked by null, so the full mask is still
         * 15.
         */
        private byte set$0;

        Builder() {
        }

        /**
         * A built source has every property, so the mask goes straight to 15 and build() can
         * succeed without further calls.
         */
        Builder(EnterpriseClaimsV4 source) {
            clusterIds = source.clusterIds();
            requireRemoteCheck = source.requireRemoteCheck();
            allowedRemoteCheckFailures = source.allowedRemoteCheckFailures();
            trafficLimit = source.trafficLimit();
            trafficCheckRange = source.trafficCheckRange();
            allowedTrafficViolations = source.allowedTrafficViolations();
            expirationWarningRange = source.expirationWarningRange();
            measurementPoint = source.measurementPoint();
            set$0 = 15;
        }

        @Override
        public EnterpriseClaimsV4.Builder clusterIds(Set<String> clusterIds) {
            // Failing fast on null keeps null reserved as the not-set marker that build() tests.
            if (clusterIds == null) {
                throw new NullPointerException("Null clusterIds");
            }
            this.clusterIds = clusterIds;
            return this;
        }

        @Override
        public EnterpriseClaimsV4.Builder requireRemoteCheck(boolean requireRemoteCheck) {
            this.requireRemoteCheck = requireRemoteCheck;
            // Sets bit 0 with OR so that marks left by the other setters survive.
            set$0 |= 1;
            return this;
        }

        @Override
        public EnterpriseClaimsV4.Builder allowedRemoteCheckFailures(int allowedRemoteCheckFailures) {
            this.allowedRemoteCheckFailures = allowedRemoteCheckFailures;
            set$0 |= 1 << 1;
            return this;
        }

        @Override
        public EnterpriseClaimsV4.Builder trafficLimit(long trafficLimit) {
            this.trafficLimit = trafficLimit;
            set$0 |= 1 << 2;
            return this;
        }

        @Override
        public EnterpriseClaimsV4.Builder trafficCheckRange(Duration trafficCheckRange) {
            if (trafficCheckRange == null) {
                throw new NullPointerException("Null trafficCheckRange");
            }
            this.trafficCheckRange = trafficCheckRange;
            return this;
        }

        @Override
        public EnterpriseClaimsV4.Builder allowedTrafficViolations(int allowedTrafficViolations) {
            this.allowedTrafficViolations = allowedTrafficViolations;
            // Bit 3 (value 8) completes the mask 1 + 2 + 4 + 8 = 15.
            set$0 |= 1 << 3;
            return this;
        }

        @Override
        public EnterpriseClaimsV4.Builder expirationWarningRange(Duration expirationWarningRange) {
            // A null Duration is rejected immediately, like in the other object setters.
            if (expirationWarningRange == null) {
                throw new NullPointerException("Null expirationWarningRange");
            }
            this.expirationWarningRange = expirationWarningRange;
            return this;
        }

        @Override
        public EnterpriseClaimsV4.Builder measurementPoint(MeasurementPoint measurementPoint) {
            // measurementPoint has no default; null is refused here, and leaving the value unset
            // makes build() fail.
            if (measurementPoint == null) {
                throw new NullPointerException("Null measurementPoint");
            }
            this.measurementPoint = measurementPoint;
            return this;
        }

        @Override
        public EnterpriseClaimsV4 build() {
            // The mask test catches unset primitives and the null tests catch unset objects;
            // either one sends control to the error path.
            if (set$0 != 15
                    || clusterIds == null
                    || trafficCheckRange == null
                    || expirationWarningRange == null
                    || measurementPoint == null
                    ) {
                // Appends each missing name with a leading space; for example, a fresh Builder
                // given everything except measurementPoint throws "Missing required properties:
                // measurementPoint".
                StringBuilder missing = new StringBuilder();
                if (clusterIds == null) {
                    missing.append(" clusterIds");
                }
                // Each bit test mirrors one setter, so every primitive that was never set appears
                // in the message even when others were set.
                if ((set$0 & 1) == 0) {
                    missing.append(" requireRemoteCheck");
                }
                if ((set$0 & (1 << 1)) == 0) {
                    missing.append(" allowedRemoteCheckFailures");
                }
                if ((set$0 & (1 << 2)) == 0) {
                    missing.append(" trafficLimit");
                }
                if (trafficCheckRange == null) {
                    missing.append(" trafficCheckRange");
                }
                if ((set$0 & (1 << 3)) == 0) {
                    missing.append(" allowedTrafficViolations");
                }
                if (expirationWarningRange == null) {
                    missing.append(" expirationWarningRange");
                }
                if (measurementPoint == null) {
                    missing.append(" measurementPoint");
                }
                // The object is not created; the exception reports a builder used before all of
                // its properties were supplied.
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The arguments follow the constructor's parameter order; swapping the two int or the
            // two Duration arguments would still compile but would mix up the values.
            return new AutoValue_EnterpriseClaimsV4(
                    clusterIds,
                    requireRemoteCheck,
                    allowedRemoteCheckFailures,
                    trafficLimit,
                    trafficCheckRange,
                    allowedTrafficViolations,
                    expirationWarningRange,
                    measurementPoint);
        }
    }
}
