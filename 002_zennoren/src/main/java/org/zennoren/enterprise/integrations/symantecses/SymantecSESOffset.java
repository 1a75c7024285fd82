/*
 * Checkpoint of the incidents poll, kept as input state. The poller reads incidentsTime as the
 * start of its next window and writes the end of each finished window. Jackson reads it through
 * Builder.create, which goes via builder() and so presets the type to NAME before the time is set
 * from symantec_ses_incidents_checkpoint.
 */
package org.zennoren.enterprise.integrations.symantecses;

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
 * The time up to which Symantec SES incidents have been read; null before the first read.
 */
@JsonAutoDetect
@JsonTypeName(SymantecSESOffset.NAME)
@JsonDeserialize(builder = SymantecSESOffset.Builder.class)
@AutoValue
public abstract class SymantecSESOffset implements InputStateData {

    public static final String NAME = "SymantecSES_syslog_checkpoint";

    @Nullable
    @JsonProperty("symantec_ses_incidents_checkpoint")
    public abstract DateTime incidentsTime();

    public static Builder builder() {
        // Each builder starts with type NAME, which the value class requires before build.
        return new AutoValue_SymantecSESOffset.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        @JsonCreator
        public static Builder create() {
            return SymantecSESOffset.builder();
        }

        @JsonProperty("symantec_ses_incidents_checkpoint")
        public abstract Builder incidentsTime(@Nullable DateTime incidentsTime);

        public abstract SymantecSESOffset build();
    }
}
