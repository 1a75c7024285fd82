/*
 * Holds one nullable resume time for each of sixteen Google Workspace activity applications, as an
 * immutable AutoValue type stored as input state. Jackson writes it through the getters and reads
 * it back through the Builder, with both sides naming each time by the same JSON key. The type
 * name is set by builder() and declared by JsonTypeName. GoogleWorkspaceV2Transport reads the
 * times with timeOf and writes them with setTime.
 */
package org.zennoren.enterprise.integrations.googleworkspacev2;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStateData;
import org.joda.time.DateTime;

/**
 * The time up to which each Google Workspace activity application has been read. A null time means that application has not been read yet.
 */
@JsonAutoDetect
@JsonTypeName(GoogleWorkspaceV2Checkpoints.NAME)
@JsonDeserialize(builder = GoogleWorkspaceV2Checkpoints.Builder.class)
@AutoValue
public abstract class GoogleWorkspaceV2Checkpoints implements InputStateData {

    /**
     * Used both as the JsonTypeName and as the type builder() presets, so the two always agree.
     */
    public static final String NAME = "WorkspaceV2_log_checkpoint";

    /**
     * Each getter's JSON key must match its builder setter's key, or a value written could not be
     * read back into the same property.
     */
    @Nullable
    @JsonProperty("workspace_drive_checkpoint")
    public abstract DateTime driveTime();

    @Nullable
    @JsonProperty("workspace_admin_checkpoint")
    public abstract DateTime adminTime();

    @Nullable
    @JsonProperty("workspace_login_checkpoint")
    public abstract DateTime loginTime();

    @Nullable
    @JsonProperty("workspace_auth_token_checkpoint")
    public abstract DateTime tokenTime();

    @Nullable
    @JsonProperty("workspace_chat_checkpoint")
    public abstract DateTime chatTime();

    @Nullable
    @JsonProperty("workspace_device_checkpoint")
    public abstract DateTime deviceTime();

    @Nullable
    @JsonProperty("workspace_calendar_checkpoint")
    public abstract DateTime calendarTime();

    @Nullable
    @JsonProperty("workspace_chrome_checkpoint")
    public abstract DateTime chromeTime();

    @Nullable
    @JsonProperty("workspace_classroom_checkpoint")
    public abstract DateTime classroomTime();

    @Nullable
    @JsonProperty("workspace_saml_checkpoint")
    public abstract DateTime samlTime();

    @Nullable
    @JsonProperty("workspace_user_account_checkpoint")
    public abstract DateTime userAccountsTime();

    @Nullable
    @JsonProperty("workspace_voice_checkpoint")
    public abstract DateTime voiceTime();

    @Nullable
    @JsonProperty("workspace_gplus_checkpoint")
    public abstract DateTime gplusTime();

    @Nullable
    @JsonProperty("workspace_gmail_checkpoint")
    public abstract DateTime gmailTime();

    @Nullable
    @JsonProperty("workspace_meet_checkpoint")
    public abstract DateTime meetTime();

    /**
     * Its key ends in _time, unlike the others, and the setter below uses the same key; both must
     * change together.
     */
    @Nullable
    @JsonProperty("workspace_groups_time")
    public abstract DateTime groupsTime();

    /**
     * Every instance starts here, including those Jackson builds, so the type is always preset.
     * Times that are not set stay null.
     */
    public static Builder builder() {
        return new AutoValue_GoogleWorkspaceV2Checkpoints.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        /**
         * Jackson's entry point for deserialization. It goes through builder(), so the type is
         * preset there too, and keys missing from the JSON leave their times null.
         */
        @JsonCreator
        public static Builder create() {
            return GoogleWorkspaceV2Checkpoints.builder();
        }

        /**
         * Each setter accepts null, which the transport passes when it copies a type with no
         * stored time.
         */
        @JsonProperty("workspace_drive_checkpoint")
        public abstract Builder driveTime(@Nullable DateTime driveTime);

        @JsonProperty("workspace_admin_checkpoint")
        public abstract Builder adminTime(@Nullable DateTime adminTime);

        @JsonProperty("workspace_login_checkpoint")
        public abstract Builder loginTime(@Nullable DateTime loginTime);

        @JsonProperty("workspace_auth_token_checkpoint")
        public abstract Builder tokenTime(@Nullable DateTime tokenTime);

        @JsonProperty("workspace_chat_checkpoint")
        public abstract Builder chatTime(@Nullable DateTime chatTime);

        @JsonProperty("workspace_device_checkpoint")
        public abstract Builder deviceTime(@Nullable DateTime deviceTime);

        @JsonProperty("workspace_calendar_checkpoint")
        public abstract Builder calendarTime(@Nullable DateTime calendarTime);

        @JsonProperty("workspace_chrome_checkpoint")
        public abstract Builder chromeTime(@Nullable DateTime chromeTime);

        @JsonProperty("workspace_classroom_checkpoint")
        public abstract Builder classroomTime(@Nullable DateTime classroomTime);

        @JsonProperty("workspace_saml_checkpoint")
        public abstract Builder samlTime(@Nullable DateTime samlTime);

        @JsonProperty("workspace_user_account_checkpoint")
        public abstract Builder userAccountsTime(@Nullable DateTime userAccountsTime);

        @JsonProperty("workspace_voice_checkpoint")
        public abstract Builder voiceTime(@Nullable DateTime voiceTime);

        @JsonProperty("workspace_gplus_checkpoint")
        public abstract Builder gplusTime(@Nullable DateTime gplusTime);

        @JsonProperty("workspace_gmail_checkpoint")
        public abstract Builder gmailTime(@Nullable DateTime gmailTime);

        @JsonProperty("workspace_meet_checkpoint")
        public abstract Builder meetTime(@Nullable DateTime meetTime);

        @JsonProperty("workspace_groups_time")
        public abstract Builder groupsTime(@Nullable DateTime groupsTime);

        /**
         * Needs no time to be set, since all are nullable; an empty builder gives a checkpoint in
         * which every application counts as unread.
         */
        public abstract GoogleWorkspaceV2Checkpoints build();
    }
}
