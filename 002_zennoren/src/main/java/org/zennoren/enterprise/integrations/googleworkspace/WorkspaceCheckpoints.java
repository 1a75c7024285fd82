/*
 * Defines the persisted checkpoint state of a Workspace input as InputStateData: one optional
 * timestamp per activity stream (drive, admin, login, token, message tracking, calendar). Jackson
 * writes the accessors under the FIELD_ constants. It reads them back through Builder.create,
 * which starts from builder() and so stamps the type with NAME before any field setter runs. Each
 * accessor and its builder setter share one constant, so a value written under a name is read back
 * into the same property.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStateData;
import org.joda.time.DateTime;

@JsonAutoDetect
@JsonTypeName(WorkspaceCheckpoints.NAME)
@JsonDeserialize(builder = WorkspaceCheckpoints.Builder.class)
@AutoValue
public abstract class WorkspaceCheckpoints implements InputStateData {

  /**
   * JSON type name of this state, and also the value that builder() puts into type.
   */
  public static final String NAME = "Workspace_log_checkpoint";
  private static final String FIELD_DRIVE_CHECKPOINT_TIME = "workspace_drive_checkpoint";
  private static final String FIELD_ADMIN_CHECKPOINT_TIME = "workspace_admin_checkpoint";
  private static final String FIELD_LOGIN_CHECKPOINT_TIME = "workspace_login_checkpoint";
  private static final String FIELD_AUTH_TOKEN_CHECKPOINT_TIME = "workspace_auth_token_checkpoint";
  private static final String FIELD_MESSAGE_TRACKING_CHECKPOINT_TIME = "workspace_message_tracking_checkpoint";
  private static final String FIELD_CALENDAR_CHECKPOINT_TIME = "workspace_calendar_checkpoint";

  @JsonProperty(FIELD_DRIVE_CHECKPOINT_TIME)
  @Nullable
  public abstract DateTime driveTime();

  @Nullable
  @JsonProperty(FIELD_ADMIN_CHECKPOINT_TIME)
  public abstract DateTime adminTime();

  @Nullable
  @JsonProperty(FIELD_LOGIN_CHECKPOINT_TIME)
  public abstract DateTime loginTime();

  @Nullable
  @JsonProperty(FIELD_AUTH_TOKEN_CHECKPOINT_TIME)
  public abstract DateTime tokenTime();

  @Nullable
  @JsonProperty(FIELD_MESSAGE_TRACKING_CHECKPOINT_TIME)
  public abstract DateTime messageTrackingTime();

  @Nullable
  @JsonProperty(FIELD_CALENDAR_CHECKPOINT_TIME)
  public abstract DateTime calendarTime();

  /**
   * Presetting the type means callers set only the times they have, and build() never fails for a
   * missing type.
   */
  public static Builder builder() {
    return new AutoValue_WorkspaceCheckpoints.Builder().type(WorkspaceCheckpoints.NAME);
  }

  @AutoValue.Builder
  public abstract static class Builder implements InputStateData.Builder<Builder> {
    /**
     * Jackson starts every deserialization here, so instances read back always carry NAME as their
     * type; properties absent from the JSON stay null.
     */
    @JsonCreator
    public static Builder create() {
      return WorkspaceCheckpoints.builder();
    }

    @JsonProperty(FIELD_DRIVE_CHECKPOINT_TIME)
    public abstract Builder driveTime(@Nullable DateTime driveTime);

    @JsonProperty(FIELD_ADMIN_CHECKPOINT_TIME)
    public abstract Builder adminTime(@Nullable DateTime adminTime);

    @JsonProperty(FIELD_AUTH_TOKEN_CHECKPOINT_TIME)
    public abstract Builder tokenTime(@Nullable DateTime tokenTime);

    @JsonProperty(FIELD_MESSAGE_TRACKING_CHECKPOINT_TIME)
    public abstract Builder messageTrackingTime(@Nullable DateTime messageTrackingTime);

    @JsonProperty(FIELD_LOGIN_CHECKPOINT_TIME)
    public abstract Builder loginTime(@Nullable DateTime loginTime);

    @JsonProperty(FIELD_CALENDAR_CHECKPOINT_TIME)
    public abstract Builder calendarTime(@Nullable DateTime calendarTime);

    public abstract WorkspaceCheckpoints build();
  }

}
