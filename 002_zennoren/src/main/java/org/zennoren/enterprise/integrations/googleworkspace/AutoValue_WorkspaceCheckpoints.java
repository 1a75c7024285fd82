/*
 * Immutable value implementation of WorkspaceCheckpoints that holds a required type string and six
 * nullable per-stream checkpoint times, each exposed under its JSON property name. Instances come
 * only from the nested Builder, whose build() refuses a missing type, so the type field is
 * non-null in every instance. equals and hashCode both cover all seven fields. equals accepts any
 * WorkspaceCheckpoints and reads the other side through its accessors.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_WorkspaceCheckpoints extends WorkspaceCheckpoints {

  /**
   * Never null: the builder rejects a null type and build() fails when it was never set, which is
   * why equals and hashCode use it without a null check.
   */
  private final String type;

  private final @Nullable DateTime driveTime;

  private final @Nullable DateTime adminTime;

  private final @Nullable DateTime loginTime;

  private final @Nullable DateTime tokenTime;

  private final @Nullable DateTime messageTrackingTime;

  private final @Nullable DateTime calendarTime;

  /**
   * Private and reached only from Builder.build(); it stores the references exactly as given.
   */
  private AutoValue_WorkspaceCheckpoints(
      String type,
      @Nullable DateTime driveTime,
      @Nullable DateTime adminTime,
      @Nullable DateTime loginTime,
      @Nullable DateTime tokenTime,
      @Nullable DateTime messageTrackingTime,
      @Nullable DateTime calendarTime) {
    this.type = type;
    this.driveTime = driveTime;
    this.adminTime = adminTime;
    this.loginTime = loginTime;
    this.tokenTime = tokenTime;
    this.messageTrackingTime = messageTrackingTime;
    this.calendarTime = calendarTime;
  }

  @JsonProperty
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("workspace_drive_checkpoint")
  @Override
  public @Nullable DateTime driveTime() {
    return driveTime;
  }

  @JsonProperty("workspace_admin_checkpoint")
  @Override
  public @Nullable DateTime adminTime() {
    return adminTime;
  }

  @JsonProperty("workspace_login_checkpoint")
  @Override
  public @Nullable DateTime loginTime() {
    return loginTime;
  }

  @JsonProperty("workspace_auth_token_checkpoint")
  @Override
  public @Nullable DateTime tokenTime() {
    return tokenTime;
  }

  @JsonProperty("workspace_message_tracking_checkpoint")
  @Override
  public @Nullable DateTime messageTrackingTime() {
    return messageTrackingTime;
  }

  @JsonProperty("workspace_calendar_checkpoint")
  @Override
  public @Nullable DateTime calendarTime() {
    return calendarTime;
  }

  @Override
  public String toString() {
    // Lists every field by name; null times print as null.
    return "WorkspaceCheckpoints{"
        + "type=" + type + ", "
        + "driveTime=" + driveTime + ", "
        + "adminTime=" + adminTime + ", "
        + "loginTime=" + loginTime + ", "
        + "tokenTime=" + tokenTime + ", "
        + "messageTrackingTime=" + messageTrackingTime + ", "
        + "calendarTime=" + calendarTime
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    // Identity shortcut taken before the field-by-field comparison.
    if (o == this) {
      return true;
    }
    // Matching on the abstract type means another implementation with equal accessor values also
    // counts as equal.
    if (o instanceof WorkspaceCheckpoints) {
      WorkspaceCheckpoints that = (WorkspaceCheckpoints) o;
      // Two null times count as equal and a null never equals a set time, so two instances that
      // differ only in a null versus a set calendarTime are unequal.
      return this.type.equals(that.type())
          && (this.driveTime == null ? that.driveTime() == null : this.driveTime.equals(that.driveTime()))
          && (this.adminTime == null ? that.adminTime() == null : this.adminTime.equals(that.adminTime()))
          && (this.loginTime == null ? that.loginTime() == null : this.loginTime.equals(that.loginTime()))
          && (this.tokenTime == null ? that.tokenTime() == null : this.tokenTime.equals(that.tokenTime()))
          && (this.messageTrackingTime == null ? that.messageTrackingTime() == null : this.messageTrackingTime.equals(that.messageTrackingTime()))
          && (this.calendarTime == null ? that.calendarTime() == null : this.calendarTime.equals(that.calendarTime()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the seven fields in the same order as equals: each round multiplies the running value
    // by 1000003, letting int overflow wrap, then XORs in the field hash, with 0 for a null time.
    // With type set and all times null, the result is (1000003 ^ type.hashCode()) multiplied by
    // 1000003 six more times, so equal instances always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= (driveTime == null) ? 0 : this.driveTime.hashCode();
    h$ *= 1000003;
    h$ ^= (adminTime == null) ? 0 : this.adminTime.hashCode();
    h$ *= 1000003;
    h$ ^= (loginTime == null) ? 0 : this.loginTime.hashCode();
    h$ *= 1000003;
    h$ ^= (tokenTime == null) ? 0 : this.tokenTime.hashCode();
    h$ *= 1000003;
    h$ ^= (messageTrackingTime == null) ? 0 : this.messageTrackingTime.hashCode();
    h$ *= 1000003;
    h$ ^= (calendarTime == null) ? 0 : this.calendarTime.hashCode();
    return h$;
  }

  /**
   * Mutable collector for the seven values; every setter returns this for chaining, and times left
   * unset stay null.
   */
  static final class Builder extends WorkspaceCheckpoints.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private DateTime driveTime;
    private DateTime adminTime;
    private DateTime loginTime;
    private DateTime tokenTime;
    private DateTime messageTrackingTime;
    private DateTime calendarTime;
    Builder() {
    }
    @Override
    public WorkspaceCheckpoints.Builder type(String type) {
      // A null type fails here at once, unlike the time setters, which accept null.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder driveTime(@Nullable DateTime driveTime) {
      this.driveTime = driveTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder adminTime(@Nullable DateTime adminTime) {
      this.adminTime = adminTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder loginTime(@Nullable DateTime loginTime) {
      this.loginTime = loginTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder tokenTime(@Nullable DateTime tokenTime) {
      this.tokenTime = tokenTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder messageTrackingTime(@Nullable DateTime messageTrackingTime) {
      this.messageTrackingTime = messageTrackingTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder calendarTime(@Nullable DateTime calendarTime) {
      this.calendarTime = calendarTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints build() {
      // type is the only required property; all the times may be null.
      if (this.type == null) {
        // The missing names follow the colon, giving the message Missing required properties:
        // type.
        String missing = " type";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_WorkspaceCheckpoints(
          this.type,
          this.driveTime,
          this.adminTime,
          this.loginTime,
          this.tokenTime,
          this.messageTrackingTime,
          this.calendarTime);
    }
  }

}
