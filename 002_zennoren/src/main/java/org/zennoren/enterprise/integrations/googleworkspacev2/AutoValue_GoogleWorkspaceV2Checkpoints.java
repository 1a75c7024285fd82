/*
 * Immutable value holding a required type string plus sixteen nullable DateTime checkpoint slots,
 * one per log kind as the names show, created only through the nested Builder. Every time slot may
 * stay null. type must be set, and build() refuses to create an instance otherwise. The accessor
 * annotations give each value its JSON property name for Jackson, such as
 * workspace_drive_checkpoint. equals and hashCode cover type and all sixteen slots, treating two
 * nulls in the same slot as equal.
 */
package org.zennoren.enterprise.integrations.googleworkspacev2;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Stores every value in a final field; because the constructor is private, instances come only
 * from Builder.build().
 */
final class AutoValue_GoogleWorkspaceV2Checkpoints extends GoogleWorkspaceV2Checkpoints {
  /**
   * Never null in a built instance, because Builder.type rejects null and build() rejects an unset
   * type; equals and hashCode rely on this and call it without a null check.
   */
  private final String type;

  /**
   * A null slot is stored unchanged and surfaces as null from its accessor and in toString.
   */
  private final @Nullable DateTime driveTime;

  private final @Nullable DateTime adminTime;

  private final @Nullable DateTime loginTime;

  private final @Nullable DateTime tokenTime;

  private final @Nullable DateTime chatTime;

  private final @Nullable DateTime deviceTime;

  private final @Nullable DateTime calendarTime;

  private final @Nullable DateTime chromeTime;

  private final @Nullable DateTime classroomTime;

  private final @Nullable DateTime samlTime;

  private final @Nullable DateTime userAccountsTime;

  private final @Nullable DateTime voiceTime;

  private final @Nullable DateTime gplusTime;

  private final @Nullable DateTime gmailTime;

  private final @Nullable DateTime meetTime;

  private final @Nullable DateTime groupsTime;

  /**
   * Parameters arrive in the order build() passes them. All sixteen time parameters share one
   * type, so swapping two still type-checks and would put a checkpoint in the wrong slot; keep
   * this list and the call in build() aligned.
   */
  private AutoValue_GoogleWorkspaceV2Checkpoints(
      String type,
      @Nullable DateTime driveTime,
      @Nullable DateTime adminTime,
      @Nullable DateTime loginTime,
      @Nullable DateTime tokenTime,
      @Nullable DateTime chatTime,
      @Nullable DateTime deviceTime,
      @Nullable DateTime calendarTime,
      @Nullable DateTime chromeTime,
      @Nullable DateTime classroomTime,
      @Nullable DateTime samlTime,
      @Nullable DateTime userAccountsTime,
      @Nullable DateTime voiceTime,
      @Nullable DateTime gplusTime,
      @Nullable DateTime gmailTime,
      @Nullable DateTime meetTime,
      @Nullable DateTime groupsTime) {
    this.type = type;
    this.driveTime = driveTime;
    this.adminTime = adminTime;
    this.loginTime = loginTime;
    this.tokenTime = tokenTime;
    this.chatTime = chatTime;
    this.deviceTime = deviceTime;
    this.calendarTime = calendarTime;
    this.chromeTime = chromeTime;
    this.classroomTime = classroomTime;
    this.samlTime = samlTime;
    this.userAccountsTime = userAccountsTime;
    this.voiceTime = voiceTime;
    this.gplusTime = gplusTime;
    this.gmailTime = gmailTime;
    this.meetTime = meetTime;
    this.groupsTime = groupsTime;
  }

  @JsonProperty
  @Override
  public String type() {
    return type;
  }

  /**
   * Each time accessor is published under an explicit snake_case key, and changing a key changes
   * the property name Jackson uses for that slot.
   */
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

  @JsonProperty("workspace_chat_checkpoint")
  @Override
  public @Nullable DateTime chatTime() {
    return chatTime;
  }

  @JsonProperty("workspace_device_checkpoint")
  @Override
  public @Nullable DateTime deviceTime() {
    return deviceTime;
  }

  @JsonProperty("workspace_calendar_checkpoint")
  @Override
  public @Nullable DateTime calendarTime() {
    return calendarTime;
  }

  @JsonProperty("workspace_chrome_checkpoint")
  @Override
  public @Nullable DateTime chromeTime() {
    return chromeTime;
  }

  @JsonProperty("workspace_classroom_checkpoint")
  @Override
  public @Nullable DateTime classroomTime() {
    return classroomTime;
  }

  @JsonProperty("workspace_saml_checkpoint")
  @Override
  public @Nullable DateTime samlTime() {
    return samlTime;
  }

  /**
   * The accessor name is plural while its JSON key says user_account; both are kept exactly as
   * written.
   */
  @JsonProperty("workspace_user_account_checkpoint")
  @Override
  public @Nullable DateTime userAccountsTime() {
    return userAccountsTime;
  }

  @JsonProperty("workspace_voice_checkpoint")
  @Override
  public @Nullable DateTime voiceTime() {
    return voiceTime;
  }

  @JsonProperty("workspace_gplus_checkpoint")
  @Override
  public @Nullable DateTime gplusTime() {
    return gplusTime;
  }

  @JsonProperty("workspace_gmail_checkpoint")
  @Override
  public @Nullable DateTime gmailTime() {
    return gmailTime;
  }

  @JsonProperty("workspace_meet_checkpoint")
  @Override
  public @Nullable DateTime meetTime() {
    return meetTime;
  }

  /**
   * This key ends in _time while the other slots end in _checkpoint; it is the name Jackson uses
   * for this slot, so edit it only deliberately.
   */
  @JsonProperty("workspace_groups_time")
  @Override
  public @Nullable DateTime groupsTime() {
    return groupsTime;
  }

  /**
   * Lists every field by its Java name rather than its JSON key, prints null slots as null and
   * prints set times in Joda's ISO 8601 form.
   */
  @Override
  public String toString() {
    return "GoogleWorkspaceV2Checkpoints{"
        + "type=" + type
        + ", driveTime=" + driveTime
        + ", adminTime=" + adminTime
        + ", loginTime=" + loginTime
        + ", tokenTime=" + tokenTime
        + ", chatTime=" + chatTime
        + ", deviceTime=" + deviceTime
        + ", calendarTime=" + calendarTime
        + ", chromeTime=" + chromeTime
        + ", classroomTime=" + classroomTime
        + ", samlTime=" + samlTime
        + ", userAccountsTime=" + userAccountsTime
        + ", voiceTime=" + voiceTime
        + ", gplusTime=" + gplusTime
        + ", gmailTime=" + gmailTime
        + ", meetTime=" + meetTime
        + ", groupsTime=" + groupsTime
        + "}";
  }

  /**
   * Accepts any GoogleWorkspaceV2Checkpoints, not only this class, and reads the other side
   * through its accessors, so another subclass holding the same values compares equal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GoogleWorkspaceV2Checkpoints) {
      GoogleWorkspaceV2Checkpoints that = (GoogleWorkspaceV2Checkpoints) o;
      // type is compared directly since it is never null here. Each time slot matches when both
      // sides are null or when DateTime.equals holds. For Joda that also requires the same
      // chronology and zone, so the same instant expressed in two zones is unequal.
      return this.type.equals(that.type())
          && (this.driveTime == null ? that.driveTime() == null : this.driveTime.equals(that.driveTime()))
          && (this.adminTime == null ? that.adminTime() == null : this.adminTime.equals(that.adminTime()))
          && (this.loginTime == null ? that.loginTime() == null : this.loginTime.equals(that.loginTime()))
          && (this.tokenTime == null ? that.tokenTime() == null : this.tokenTime.equals(that.tokenTime()))
          && (this.chatTime == null ? that.chatTime() == null : this.chatTime.equals(that.chatTime()))
          && (this.deviceTime == null ? that.deviceTime() == null : this.deviceTime.equals(that.deviceTime()))
          && (this.calendarTime == null ? that.calendarTime() == null : this.calendarTime.equals(that.calendarTime()))
          && (this.chromeTime == null ? that.chromeTime() == null : this.chromeTime.equals(that.chromeTime()))
          && (this.classroomTime == null ? that.classroomTime() == null : this.classroomTime.equals(that.classroomTime()))
          && (this.samlTime == null ? that.samlTime() == null : this.samlTime.equals(that.samlTime()))
          && (this.userAccountsTime == null ? that.userAccountsTime() == null : this.userAccountsTime.equals(that.userAccountsTime()))
          && (this.voiceTime == null ? that.voiceTime() == null : this.voiceTime.equals(that.voiceTime()))
          && (this.gplusTime == null ? that.gplusTime() == null : this.gplusTime.equals(that.gplusTime()))
          && (this.gmailTime == null ? that.gmailTime() == null : this.gmailTime.equals(that.gmailTime()))
          && (this.meetTime == null ? that.meetTime() == null : this.meetTime.equals(that.meetTime()))
          && (this.groupsTime == null ? that.groupsTime() == null : this.groupsTime.equals(that.groupsTime()));
    }
    // Any other object, including null, is unequal.
    return false;
  }

  /**
   * Folds the fields in declaration order as h = (h * 1000003) ^ fieldHash, with int overflow
   * wrapping. A null slot contributes 0, so for that field only the multiply takes effect.
   * Starting from 1, the first step gives 1000003 XOR type.hashCode(). Because the same fields and
   * null rule as equals are used, equal objects always hash alike.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= (this.driveTime == null) ? 0 : this.driveTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.adminTime == null) ? 0 : this.adminTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.loginTime == null) ? 0 : this.loginTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.tokenTime == null) ? 0 : this.tokenTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.chatTime == null) ? 0 : this.chatTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.deviceTime == null) ? 0 : this.deviceTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.calendarTime == null) ? 0 : this.calendarTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.chromeTime == null) ? 0 : this.chromeTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.classroomTime == null) ? 0 : this.classroomTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.samlTime == null) ? 0 : this.samlTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.userAccountsTime == null) ? 0 : this.userAccountsTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.voiceTime == null) ? 0 : this.voiceTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.gplusTime == null) ? 0 : this.gplusTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.gmailTime == null) ? 0 : this.gmailTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.meetTime == null) ? 0 : this.meetTime.hashCode();
    h$ *= 1000003;
    h$ ^= (this.groupsTime == null) ? 0 : this.groupsTime.hashCode();
    return h$;
  }

  /**
   * Mutable collector that build() copies into a new immutable instance; fields are not cleared,
   * so the builder can be reused and each build() snapshots its state at that moment.
   */
  static final class Builder extends GoogleWorkspaceV2Checkpoints.Builder {
    /**
     * Starts null and must be set through type() before build().
     */
    private @org.jspecify.annotations.Nullable String type;

    /**
     * Time slots start null and may stay null; build() passes them through unchanged.
     */
    private DateTime driveTime;

    private DateTime adminTime;

    private DateTime loginTime;

    private DateTime tokenTime;

    private DateTime chatTime;

    private DateTime deviceTime;

    private DateTime calendarTime;

    private DateTime chromeTime;

    private DateTime classroomTime;

    private DateTime samlTime;

    private DateTime userAccountsTime;

    private DateTime voiceTime;

    private DateTime gplusTime;

    private DateTime gmailTime;

    private DateTime meetTime;

    private DateTime groupsTime;

    /**
     * Fails fast on null, so a null type is reported at this call rather than later in build().
     */
    @Override
    public GoogleWorkspaceV2Checkpoints.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    /**
     * Time setters accept null, which clears a value set earlier on this builder; each returns the
     * builder for chaining.
     */
    @Override
    public GoogleWorkspaceV2Checkpoints.Builder driveTime(@Nullable DateTime driveTime) {
      this.driveTime = driveTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder adminTime(@Nullable DateTime adminTime) {
      this.adminTime = adminTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder loginTime(@Nullable DateTime loginTime) {
      this.loginTime = loginTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder tokenTime(@Nullable DateTime tokenTime) {
      this.tokenTime = tokenTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder chatTime(@Nullable DateTime chatTime) {
      this.chatTime = chatTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder deviceTime(@Nullable DateTime deviceTime) {
      this.deviceTime = deviceTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder calendarTime(@Nullable DateTime calendarTime) {
      this.calendarTime = calendarTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder chromeTime(@Nullable DateTime chromeTime) {
      this.chromeTime = chromeTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder classroomTime(@Nullable DateTime classroomTime) {
      this.classroomTime = classroomTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder samlTime(@Nullable DateTime samlTime) {
      this.samlTime = samlTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder userAccountsTime(@Nullable DateTime userAccountsTime) {
      this.userAccountsTime = userAccountsTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder voiceTime(@Nullable DateTime voiceTime) {
      this.voiceTime = voiceTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder gplusTime(@Nullable DateTime gplusTime) {
      this.gplusTime = gplusTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder gmailTime(@Nullable DateTime gmailTime) {
      this.gmailTime = gmailTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder meetTime(@Nullable DateTime meetTime) {
      this.meetTime = meetTime;
      return this;
    }

    @Override
    public GoogleWorkspaceV2Checkpoints.Builder groupsTime(@Nullable DateTime groupsTime) {
      this.groupsTime = groupsTime;
      return this;
    }

    /**
     * Only type is checked; the message lists each missing property after a leading space, giving
     * "Missing required properties: type".
     */
    @Override
    public GoogleWorkspaceV2Checkpoints build() {
      if (type == null) {
        String missing = " type";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The new instance holds the same DateTime references the builder holds; Joda DateTime is
      // immutable, so later setter calls on the builder never change an instance already built.
      return new AutoValue_GoogleWorkspaceV2Checkpoints(
          this.type,
          this.driveTime,
          this.adminTime,
          this.loginTime,
          this.tokenTime,
          this.chatTime,
          this.deviceTime,
          this.calendarTime,
          this.chromeTime,
          this.classroomTime,
          this.samlTime,
          this.userAccountsTime,
          this.voiceTime,
          this.gplusTime,
          this.gmailTime,
          this.meetTime,
          this.groupsTime);
    }
  }

}
