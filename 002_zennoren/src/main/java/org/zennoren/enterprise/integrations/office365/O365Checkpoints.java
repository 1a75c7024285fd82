/*
 * Holds one read-up-to time per Office 365 content type as an immutable AutoValue value, stored
 * and loaded by Jackson as input state. Jackson builds it through Builder: create() is the creator
 * and goes through builder(), so the type tag is set before any time setter runs. Each getter and
 * its builder setter share one JSON property name, and a property missing from stored JSON leaves
 * that time null.
 */
package org.zennoren.enterprise.integrations.office365;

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
 * The time up to which each Office 365 content type has been read; null before its first read.
 */
@JsonAutoDetect
@JsonTypeName(O365Checkpoints.NAME)
@JsonDeserialize(builder = O365Checkpoints.Builder.class)
@AutoValue
public abstract class O365Checkpoints implements InputStateData {

    /**
     * Type tag written into the stored state; Jackson matches stored checkpoints to this class by
     * it, so it has to stay the same for saved state to load.
     */
    public static final String NAME = "o365_syslog_checkpoint";

    @Nullable
    @JsonProperty("o365_azure_active_directory_checkpoint")
    public abstract DateTime azureActiveDirectoryTime();

    @Nullable
    @JsonProperty("o365_exchange_checkpoint")
    public abstract DateTime exchangeTime();

    @Nullable
    @JsonProperty("o365_sharepoint_checkpoint")
    public abstract DateTime sharePointTime();

    @Nullable
    @JsonProperty("o365_general_checkpoint")
    public abstract DateTime generalTime();

    @Nullable
    @JsonProperty("o365_dlp_checkpoint")
    public abstract DateTime dlpTime();

    public static Builder builder() {
        // Presets the type to NAME, so callers set only the times they know and every unset time
        // builds as null.
        return new AutoValue_O365Checkpoints.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        @JsonCreator
        public static Builder create() {
            // Jackson's entry point; going through builder() gives deserialized checkpoints the
            // preset type as well.
            return O365Checkpoints.builder();
        }

        @JsonProperty("o365_azure_active_directory_checkpoint")
        public abstract Builder azureActiveDirectoryTime(@Nullable DateTime azureActiveDirectoryTime);

        @JsonProperty("o365_exchange_checkpoint")
        public abstract Builder exchangeTime(@Nullable DateTime exchangeTime);

        @JsonProperty("o365_sharepoint_checkpoint")
        public abstract Builder sharePointTime(@Nullable DateTime sharePointTime);

        @JsonProperty("o365_general_checkpoint")
        public abstract Builder generalTime(@Nullable DateTime generalTime);

        @JsonProperty("o365_dlp_checkpoint")
        public abstract Builder dlpTime(@Nullable DateTime dlpTime);

        public abstract O365Checkpoints build();
    }
}
