/*
 * Checkpoint of a CrowdStrike input's stream readers. All three properties are required, and the
 * builder presets the type, so callers set only the app id and the offsets map.
 */
package org.zennoren.enterprise.integrations.crowdstrike;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.graylog2.inputs.persistence.InputStateData;

/**
 * The app id a CrowdStrike input reads its streams under, and for each datafeed URL the offset of
 * the last event read from it.
 */
@JsonAutoDetect
@JsonTypeName(CrowdStrikeResourceCheckpoints.NAME)
@JsonDeserialize(builder = CrowdStrikeResourceCheckpoints.Builder.class)
@AutoValue
public abstract class CrowdStrikeResourceCheckpoints implements InputStateData {
    /**
     * Serves as the JSON type name and the type value that the builder presets.
     */
    public static final String NAME = "crowdStrike_resource_stream_checkpoint";

    @JsonProperty("app_id")
    public abstract String appId();

    @JsonProperty("datafeed_resource_offsets")
    public abstract Map<String, Long> datafeedResourceOffsets();

    public static Builder builder() {
        // build still fails unless both appId and datafeedResourceOffsets are set; an empty map is
        // accepted.
        return new AutoValue_CrowdStrikeResourceCheckpoints.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {
        /**
         * Makes Jackson start from builder(), so stored records read back with the type preset.
         */
        @JsonCreator
        public static Builder create() {
            return CrowdStrikeResourceCheckpoints.builder();
        }

        @JsonProperty("app_id")
        public abstract Builder appId(String appId);

        @JsonProperty("datafeed_resource_offsets")
        public abstract Builder datafeedResourceOffsets(Map<String, Long> datafeedResourceOffsets);

        public abstract CrowdStrikeResourceCheckpoints build();
    }
}
