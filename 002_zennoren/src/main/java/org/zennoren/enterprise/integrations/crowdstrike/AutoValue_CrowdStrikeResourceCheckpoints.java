/*
 * Immutable value behind CrowdStrikeResourceCheckpoints. It holds the type, the app id and the map
 * of datafeed offsets. Its builder rejects null for each field as soon as it is set, and build
 * names every field still unset.
 */
package org.zennoren.enterprise.integrations.crowdstrike;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

final class AutoValue_CrowdStrikeResourceCheckpoints extends CrowdStrikeResourceCheckpoints {
    private final String type;
    private final String appId;
    /**
     * Held as the builder received it, not copied, so later changes to the caller's map show
     * through this checkpoint.
     */
    private final Map<String, Long> datafeedResourceOffsets;

    private AutoValue_CrowdStrikeResourceCheckpoints(String type, String appId, Map<String, Long> datafeedResourceOffsets) {
        this.type = type;
        this.appId = appId;
        this.datafeedResourceOffsets = datafeedResourceOffsets;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    /**
     * These JSON names match the ones the abstract class and its builder declare, so a stored
     * record reads back into the same fields.
     */
    @JsonProperty("app_id")
    @Override
    public String appId() {
        return appId;
    }

    @JsonProperty("datafeed_resource_offsets")
    @Override
    public Map<String, Long> datafeedResourceOffsets() {
        return datafeedResourceOffsets;
    }

    @Override
    public String toString() {
        return "CrowdStrikeResourceCheckpoints{type=" + type + ", appId=" + appId + ", datafeedResourceOffsets=" + datafeedResourceOffsets + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof CrowdStrikeResourceCheckpoints that) {
            // Maps compare by content, so two checkpoints with equal offsets are equal whatever
            // the map implementation.
            return type.equals(that.type()) && appId.equals(that.appId()) && datafeedResourceOffsets.equals(that.datafeedResourceOffsets());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, appId, datafeedResourceOffsets);
    }

    static final class Builder extends CrowdStrikeResourceCheckpoints.Builder {
        private String type;
        private String appId;
        private Map<String, Long> datafeedResourceOffsets;

        Builder() {
        }

        @Override
        public CrowdStrikeResourceCheckpoints.Builder type(String type) {
            // Each setter rejects null at once, so a null never reaches build.
            this.type = Objects.requireNonNull(type, "Null type");
            return this;
        }

        @Override
        public CrowdStrikeResourceCheckpoints.Builder appId(String appId) {
            this.appId = Objects.requireNonNull(appId, "Null appId");
            return this;
        }

        @Override
        public CrowdStrikeResourceCheckpoints.Builder datafeedResourceOffsets(Map<String, Long> datafeedResourceOffsets) {
            this.datafeedResourceOffsets = Objects.requireNonNull(datafeedResourceOffsets, "Null datafeedResourceOffsets");
            return this;
        }

        @Override
        public CrowdStrikeResourceCheckpoints build() {
            // Every missing name is listed. For example, a builder with only type set fails with
            // "Missing required properties: appId datafeedResourceOffsets".
            if (type == null || appId == null || datafeedResourceOffsets == null) {
                throw new IllegalStateException("Missing required properties:" + (type == null ? " type" : "")
                        + (appId == null ? " appId" : "") + (datafeedResourceOffsets == null ? " datafeedResourceOffsets" : ""));
            }
            return new AutoValue_CrowdStrikeResourceCheckpoints(type, appId, datafeedResourceOffsets);
        }
    }
}
