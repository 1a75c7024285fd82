/*
 * Immutable value behind CrowdStrikeCheckpoints. It holds the required type and an optional stream
 * event time, with a builder that rejects a missing type.
 */
package org.zennoren.enterprise.integrations.crowdstrike;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

final class AutoValue_CrowdStrikeCheckpoints extends CrowdStrikeCheckpoints {
    private final String type;
    /**
     * May be null when no event time has been recorded.
     */
    private final @Nullable Long crowdStrikeEventTime;

    private AutoValue_CrowdStrikeCheckpoints(String type, @Nullable Long crowdStrikeEventTime) {
        this.type = type;
        this.crowdStrikeEventTime = crowdStrikeEventTime;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    /**
     * Serialized as "crowdstrike_event_time", the same name the abstract accessor declares.
     */
    @JsonProperty("crowdstrike_event_time")
    @Override
    public @Nullable Long crowdStrikeEventTime() {
        return crowdStrikeEventTime;
    }

    @Override
    public String toString() {
        return "CrowdStrikeCheckpoints{type=" + type + ", crowdStrikeEventTime=" + crowdStrikeEventTime + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any CrowdStrikeCheckpoints by value through its accessors, with a null event
        // time equal only to null.
        if (o instanceof CrowdStrikeCheckpoints that) {
            return type.equals(that.type()) && Objects.equals(crowdStrikeEventTime, that.crowdStrikeEventTime());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, crowdStrikeEventTime);
    }

    static final class Builder extends CrowdStrikeCheckpoints.Builder {
        private String type;
        private Long crowdStrikeEventTime;

        Builder() {
        }

        @Override
        public CrowdStrikeCheckpoints.Builder type(String type) {
            // Fails at once on a null type rather than waiting for build.
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public CrowdStrikeCheckpoints.Builder crowdStrikeEventTime(@Nullable Long crowdStrikeEventTime) {
            this.crowdStrikeEventTime = crowdStrikeEventTime;
            return this;
        }

        @Override
        public CrowdStrikeCheckpoints build() {
            // Only type is required; a build without an event time is valid.
            if (type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            return new AutoValue_CrowdStrikeCheckpoints(type, crowdStrikeEventTime);
        }
    }
}
