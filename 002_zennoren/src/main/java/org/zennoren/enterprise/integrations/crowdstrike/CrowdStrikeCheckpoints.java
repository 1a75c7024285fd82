/*
 * Stored checkpoint value with a fixed type name. The builder sets the type itself, and Jackson
 * deserializes through that same builder, so stored and built records both carry NAME.
 */
package org.zennoren.enterprise.integrations.crowdstrike;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStateData;

/**
 * The checkpoint of older CrowdStrike inputs: one stream offset. The reader pool migrates it to
 * CrowdStrikeResourceCheckpoints on start.
 */
@JsonAutoDetect
@JsonTypeName(CrowdStrikeCheckpoints.NAME)
@JsonDeserialize(builder = CrowdStrikeCheckpoints.Builder.class)
@AutoValue
public abstract class CrowdStrikeCheckpoints implements InputStateData {
    /**
     * Serves as the JSON type name and as the type value, so a stored record maps back to this
     * class.
     */
    public static final String NAME = "crowdStrike_logs_checkpoint";

    @Nullable
    @JsonProperty("crowdstrike_event_time")
    public abstract Long crowdStrikeEventTime();

    public static Builder builder() {
        // Presets type, so callers only set the event time.
        return new AutoValue_CrowdStrikeCheckpoints.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {
        /**
         * Makes Jackson build through builder(), so deserialized checkpoints get the type preset
         * as well.
         */
        @JsonCreator
        public static Builder create() {
            return CrowdStrikeCheckpoints.builder();
        }

        @JsonProperty("crowdstrike_event_time")
        public abstract Builder crowdStrikeEventTime(@Nullable Long crowdStrikeEventTime);

        public abstract CrowdStrikeCheckpoints build();
    }
}
