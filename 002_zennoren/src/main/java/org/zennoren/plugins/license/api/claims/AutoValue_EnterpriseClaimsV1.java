/*
 * Holds an immutable pair of enterprise claims, a set of cluster ids and a node count, and
 * supplies the Builder that EnterpriseClaimsV1.builder() and Jackson deserialization use to create
 * it. Values enter only through the Builder setters and leave through accessors annotated with
 * snake_case JSON names. toBuilder copies them back into a fresh Builder so that an altered copy
 * can be built.
 */
package org.zennoren.plugins.license.api.claims;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.jspecify.annotations.Nullable;

final class AutoValue_EnterpriseClaimsV1 extends EnterpriseClaimsV1 {
    private final Set<String> clusterIds;
    private final int numberOfNodes;

    /**
     * Private, so instances come only from Builder.build, which has already rejected a null
     * clusterIds.
     */
    private AutoValue_EnterpriseClaimsV1(
            Set<String> clusterIds,
            int numberOfNodes) {
        this.clusterIds = clusterIds;
        this.numberOfNodes = numberOfNodes;
    }

    @Override
    @JsonProperty("cluster_ids")
    public Set<String> clusterIds() {
        return clusterIds;
    }

    @Override
    @JsonProperty("number_of_nodes")
    public int numberOfNodes() {
        return numberOfNodes;
    }

    @Override
    public String toString() {
        return "EnterpriseClaimsV1{clusterIds=" + clusterIds + ", numberOfNodes=" + numberOfNodes + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // Matches any EnterpriseClaimsV1 implementation by its accessor values, not just instances
        // of this class.
        if (o instanceof EnterpriseClaimsV1 that) {
            return clusterIds.equals(that.clusterIds()) && numberOfNodes == that.numberOfNodes();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as h = (h * 1000003) ^ fieldHash; with an empty set (hash 0) the
        // first step leaves 1000003.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= clusterIds.hashCode();
        h$ *= 1000003;
        h$ ^= numberOfNodes;
        return h$;
    }

    @Override
    public EnterpriseClaimsV1.Builder toBuilder() {
        return new AutoValue_EnterpriseClaimsV1.Builder(this);
    }

    static final class Builder extends EnterpriseClaimsV1.Builder {
        private @Nullable Set<String> clusterIds;
        private int numberOfNodes;
        /**
         * Bit 0 marks numberOfNodes as set, because an int has no null to show absence; clusterIds
         * uses null for that instead.
         */
        private byte set$0;

        Builder() {
        }

        Builder(EnterpriseClaimsV1 source) {
            clusterIds = source.clusterIds();
            numberOfNodes = source.numberOfNodes();
            set$0 = 1;
        }

        @Override
        public EnterpriseClaimsV1.Builder clusterIds(Set<String> clusterIds) {
            if (clusterIds == null) {
                throw new NullPointerException("Null clusterIds");
            }
            this.clusterIds = clusterIds;
            return this;
        }

        @Override
        public EnterpriseClaimsV1.Builder numberOfNodes(int numberOfNodes) {
            this.numberOfNodes = numberOfNodes;
            set$0 |= 1;
            return this;
        }

        @Override
        public EnterpriseClaimsV1 build() {
            // Throws with a list of every absent property; for example, a builder given only
            // numberOfNodes fails with "Missing required properties: clusterIds".
            if (set$0 != 1
                    || clusterIds == null
                    ) {
                StringBuilder missing = new StringBuilder();
                if (clusterIds == null) {
                    missing.append(" clusterIds");
                }
                if ((set$0 & 1) == 0) {
                    missing.append(" numberOfNodes");
                }
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_EnterpriseClaimsV1(
                    clusterIds,
                    numberOfNodes);
        }
    }
}
