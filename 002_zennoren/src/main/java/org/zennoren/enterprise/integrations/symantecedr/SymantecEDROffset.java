/*
 * Holds the read position of a Symantec EDR input as an immutable value with one nullable events
 * time. While it is null, the transport starts one polling interval back. builder() stamps the
 * state type name, and Jackson rebuilds stored state through Builder.create.
 */
package org.zennoren.enterprise.integrations.symantecedr;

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
 * The time up to which Symantec EDR events have been read; null before the first read.
 */
@JsonAutoDetect
@JsonTypeName(SymantecEDROffset.NAME)
@JsonDeserialize(builder = SymantecEDROffset.Builder.class)
@AutoValue
public abstract class SymantecEDROffset implements InputStateData {

    /**
     * Type name that builder() writes and that the JsonTypeName annotation matches when stored
     * state is read back.
     */
    public static final String NAME = "SymantecEDR_syslog_checkpoint";

    @Nullable
    @JsonProperty("symantec_edr_events_checkpoint")
    public abstract DateTime eventsTime();

    public static Builder builder() {
        return new AutoValue_SymantecEDROffset.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        @JsonCreator
        public static Builder create() {
            return SymantecEDROffset.builder();
        }

        @JsonProperty("symantec_edr_events_checkpoint")
        public abstract Builder eventsTime(@Nullable DateTime eventsTime);

        public abstract SymantecEDROffset build();
    }
}
