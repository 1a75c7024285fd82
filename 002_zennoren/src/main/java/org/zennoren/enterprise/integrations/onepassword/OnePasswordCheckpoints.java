/*
 * Stores, per 1Password event type, the time up to which events have been read, as persisted input
 * state. Values are created and deserialized through the same builder, and builder() always
 * presets type to NAME. Jackson's JsonCreator therefore starts from a builder that already has the
 * type, and fills in only the three times present in the JSON.
 */
package org.zennoren.enterprise.integrations.onepassword;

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
 * The time up to which each 1Password event type has been read; null before its first read.
 */
@JsonAutoDetect
@JsonTypeName(OnePasswordCheckpoints.NAME)
@JsonDeserialize(builder = OnePasswordCheckpoints.Builder.class)
@AutoValue
public abstract class OnePasswordCheckpoints implements InputStateData {

    /**
     * Type name that is both the JsonTypeName and the type value preset by builder().
     */
    public static final String NAME = "onePassword_checkpoint";

    @Nullable
    @JsonProperty("onepassword_audit_events_checkpoint")
    public abstract DateTime auditEventsTime();

    @Nullable
    @JsonProperty("onepassword_sign_in_attempts_checkpoint")
    public abstract DateTime signInAttemptsTime();

    @Nullable
    @JsonProperty("onepassword_item_usages_checkpoint")
    public abstract DateTime itemUsagesTime();

    /**
     * Presets type, so build succeeds even when no time is set; OnePasswordTransport's
     * initialCheckpoint relies on this for its all-null start.
     */
    public static Builder builder() {
        return new AutoValue_OnePasswordCheckpoints.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        /**
         * Jackson enters here when reading stored state, so every deserialized value gets type
         * NAME.
         */
        @JsonCreator
        public static Builder create() {
            return OnePasswordCheckpoints.builder();
        }

        /**
         * These property names must stay identical to the accessor names above, or a stored
         * checkpoint would not read back into the same field.
         */
        @JsonProperty("onepassword_audit_events_checkpoint")
        public abstract Builder auditEventsTime(@Nullable DateTime auditEventsTime);

        @JsonProperty("onepassword_sign_in_attempts_checkpoint")
        public abstract Builder signInAttemptsTime(@Nullable DateTime signInAttemptsTime);

        @JsonProperty("onepassword_item_usages_checkpoint")
        public abstract Builder itemUsagesTime(@Nullable DateTime itemUsagesTime);

        public abstract OnePasswordCheckpoints build();
    }
}
