/*
 * Holds an immutable set of seven enterprise claims: cluster ids, the remote-check flag and its
 * allowed failures, a traffic limit with its check range and allowed violations, and an expiration
 * warning range. A Builder gathers the values, and build() refuses to create an instance until
 * each one has been supplied. The private constructor stores the values unchanged for the
 * JSON-named accessors. toBuilder returns a Builder preloaded with this instance's values, so
 * copying and changing a claim set keeps every property present. Equality and hashing use all
 * seven values.
 */
package org.zennoren.plugins.license.api.claims;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Set;

import org.jspecify.annotations.Nullable;

final class AutoValue_EnterpriseClaimsV2 extends EnterpriseClaimsV2 {
    private final Set<String> clusterIds;
    private final boolean requireRemoteCheck;
    private final int allowedRemoteCheckFailures;
    private final long trafficLimit;
    private final Duration trafficCheckRange;
    private final int allowedTrafficViolations;
    private final Duration expirationWarningRange;

    /**
     * Reached only from Builder.build, so the three object fields always arrive non-null.
     */
    private AutoValue_EnterpriseClaimsV2(
            Set<String> clusterIds,
            boolean requireRemoteCheck,
            int allowedRemoteCheckFailures,
            long trafficLimit,
            Duration trafficCheckRange,
            int allowedTrafficViolations,
            Duration expirationWarningRange) {
        this.clusterIds = clusterIds;
        this.requireRemoteCheck = requireRemoteCheck;
        this.allowedRemoteCheckFailures = allowedRemoteCheckFailures;
        this.trafficLimit = trafficLimit;
        this.trafficCheckRange = trafficCheckRange;
        this.allowedTrafficViolations = allowedTrafficViolations;
        this.expirationWarningRange = expirationWarningRange;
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
    public String toString() {
        // Lists every property by its Java name, not its JSON name.
        return "EnterpriseClaimsV2{clusterIds=" + clusterIds + ", requireRemoteCheck=" + requireRemoteCheck
                + ", allowedRemoteCheckFailures=" + allowedRemoteCheckFailures + ", trafficLimit=" + trafficLimit
                + ", trafficCheckRange=" + trafficCheckRange + ", allowedTrafficViolations=" + allowedTrafficViolations
                + ", expirationWarningRange=" + expirationWarningRange + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // Any EnterpriseClaimsV2 with equal values counts as equal; the set and the Durations
        // compare with equals, and the primitives compare with ==.
        if (o instanceof EnterpriseClaimsV2 that) {
            return clusterIds.equals(that.clusterIds()) && requireRemoteCheck == that.requireRemoteCheck()
                    && allowedRemoteCheckFailures == that.allowedRemoteCheckFailures()
                    && trafficLimit == that.trafficLimit() && trafficCheckRange.equals(that.trafficCheckRange())
                    && allowedTrafficViolations == that.allowedTrafficViolations()
                    && expirationWarningRange.equals(that.expirationWarningRange());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= clusterIds.hashCode();
        h$ *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        h$ ^= requireRemoteCheck ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= allowedRemoteCheckFailures;
        h$ *= 1000003;
        // Folds the high 32 bits into the low 32, as Long.hashCode does; for example, a limit of
        // 1L << 32 contributes 1.
        h$ ^= (int) (trafficLimit >>> 32 ^ trafficLimit);
        h$ *= 1000003;
        h$ ^= trafficCheckRange.hashCode();
        h$ *= 1000003;
        h$ ^= allowedTrafficViolations;
        h$ *= 1000003;
        h$ ^= expirationWarningRange.hashCode();
        return h$;
    }

    /**
     * Each call returns a new Builder, so changes made through it never touch this instance.
     */
    @Override
    public EnterpriseClaimsV2.Builder toBuilder() {
        return new AutoValue_EnterpriseClaimsV2.Builder(this);
    }

    static final class Builder extends EnterpriseClaimsV2.Builder {
        private @Nullable Set<String> clusterIds;
        private boolean requireRemoteCheck;
        private int allowedRemoteCheckFailures;
        private long trafficLimit;
        private @Nullable Duration trafficCheckRange;
        private int allowedTrafficViolations;
        private @Nullable Duration expirationWarningRange;
        /**
         * Primitive properties cannot be null, so bits of set$0 track them: bit 0
         * requireRemoteCheck, bit 1 allowedRemoteCheckFailures, bit 2 trafficLimit and bit 3
         * allowedTrafficViolations. Object properties are tracked by staying null until they are
         * set.
         */
        private byte set$0;

        Builder() {
        }

        /**
         * Copies from an already built instance, where every property is present, so all four bits
         * are set at once (15 = 0b1111).
         */
        Builder(EnterpriseClaimsV2 source) {
            clusterIds = source.clusterIds();
            requireRemoteCheck = source.requireRemoteCheck();
            allowedRemoteCheckFailures = source.allowedRemoteCheckFailures();
            trafficLimit = source.trafficLimit();
            trafficCheckRange = source.trafficCheckRange();
            allowedTrafficViolations = source.allowedTrafficViolations();
            expirationWarningRange = source.expirationWarningRange();
            set$0 = 15;
        }

        @Override
        public EnterpriseClaimsV2.Builder clusterIds(Set<String> clusterIds) {
            // Null is refused at once, so in build() a null field can only mean the setter was
            // never called.
            if (clusterIds == null) {
                throw new NullPointerException("Null clusterIds");
            }
            this.clusterIds = clusterIds;
            return this;
        }

        @Override
        public EnterpriseClaimsV2.Builder requireRemoteCheck(boolean requireRemoteCheck) {
            this.requireRemoteCheck = requireRemoteCheck;
            // Using OR rather than assignment keeps the bits set by the other primitive setters;
            // calling a setter twice leaves its bit set.
            set$0 |= 1;
            return this;
        }

        @Override
        public EnterpriseClaimsV2.Builder allowedRemoteCheckFailures(int allowedRemoteCheckFailures) {
            this.allowedRemoteCheckFailures = allowedRemoteCheckFailures;
            // 1 << 1 is 2; the other primitive setters use 1, 4 and 8, which add up to the 15 that
            // build() expects.
            set$0 |= 1 << 1;
            return this;
        }

        @Override
        public EnterpriseClaimsV2.Builder trafficLimit(long trafficLimit) {
            this.trafficLimit = trafficLimit;
            set$0 |= 1 << 2;
            return this;
        }

        @Override
        public EnterpriseClaimsV2.Builder trafficCheckRange(Duration trafficCheckRange) {
            // As with clusterIds, a null Duration is rejected here rather than at build time.
            if (trafficCheckRange == null) {
                throw new NullPointerException("Null trafficCheckRange");
            }
            this.trafficCheckRange = trafficCheckRange;
            return this;
        }

        @Override
        public EnterpriseClaimsV2.Builder allowedTrafficViolations(int allowedTrafficViolations) {
            this.allowedTrafficViolations = allowedTrafficViolations;
            set$0 |= 1 << 3;
            return this;
        }

        @Override
        public EnterpriseClaimsV2.Builder expirationWarningRange(Duration expirationWarningRange) {
            if (expirationWarningRange == null) {
                throw new NullPointerException("Null expirationWarningRange");
            }
            this.expirationWarningRange = expirationWarningRange;
            return this;
        }

        @Override
        public EnterpriseClaimsV2 build() {
            // 15 means all four primitive bits are set; the three null checks cover the object
            // properties.
            if (set$0 != 15
                    || clusterIds == null
                    || trafficCheckRange == null
                    || expirationWarningRange == null
                    ) {
                // Names the absent properties in declaration order. For example, setting only
                // clusterIds, requireRemoteCheck and trafficLimit leaves set$0 at 5 and both
                // ranges null, which gives "Missing required properties:
                // allowedRemoteCheckFailures trafficCheckRange allowedTrafficViolations
                // expirationWarningRange".
                StringBuilder missing = new StringBuilder();
                if (clusterIds == null) {
                    missing.append(" clusterIds");
                }
                // The bit tests repeat the mapping the setters use, so a property whose setter was
                // skipped is reported even when the others were set.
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
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Reached only when every property is present, so the instance never carries a null
            // field.
            return new AutoValue_EnterpriseClaimsV2(
                    clusterIds,
                    requireRemoteCheck,
                    allowedRemoteCheckFailures,
                    trafficLimit,
                    trafficCheckRange,
                    allowedTrafficViolations,
                    expirationWarningRange);
        }
    }
}
