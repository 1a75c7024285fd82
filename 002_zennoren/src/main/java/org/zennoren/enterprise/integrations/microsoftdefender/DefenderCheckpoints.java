/*
 * Holds the single value a Defender input keeps between polls: the alert creation time from which
 * the next read starts. Jackson reads and writes it under the defender_alerts_checkpoint key, and
 * builds it through Builder.create, so a restored checkpoint gets the same NAME type as one built
 * in code.
 */
package org.zennoren.enterprise.integrations.microsoftdefender;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStateData;
import org.joda.time.DateTime;

/**
 * The creation time from which Defender alerts are read next; null before the first read.
 */
@JsonAutoDetect
@JsonTypeName(DefenderCheckpoints.NAME)
@JsonDeserialize(builder = DefenderCheckpoints.Builder.class)
@AutoValue
public abstract class DefenderCheckpoints implements InputStateData {

    /**
     * Serves both as the Jackson type name and as the type value that builder() presets.
     */
    public static final String NAME = "defender_alerts_checkpoint";

    @Nullable
    @JsonProperty("defender_alerts_checkpoint")
    public abstract DateTime alertsTime();

    /**
     * Presets the type, so callers set only alertsTime before build.
     */
    public static Builder builder() {
        return new AutoValue_DefenderCheckpoints.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        /**
         * Jackson starts deserialisation here, so the type comes from builder() rather than from
         * the stored JSON.
         */
        @JsonCreator
        public static Builder create() {
            return DefenderCheckpoints.builder();
        }

        /**
         * Null is accepted and means no alert has been read yet.
         */
        @JsonProperty("defender_alerts_checkpoint")
        public abstract Builder alertsTime(@Nullable DateTime alertsTime);

        public abstract DefenderCheckpoints build();
    }
}
