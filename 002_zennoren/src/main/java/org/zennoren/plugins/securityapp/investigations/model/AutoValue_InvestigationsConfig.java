/*
 * Immutable holder for investigation defaults: an optional default priority id, an optional
 * default status id and a required flag for assignment notifications. Jackson reads the values
 * under snake_case keys that differ from the accessor names. Instances are built only through the
 * nested Builder, either empty or seeded from an existing config by toBuilder. Equality compares
 * against any InvestigationsConfig through its accessors and covers the same three values that
 * hashCode mixes, so equal configs hash alike.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_InvestigationsConfig extends InvestigationsConfig {

  private final @Nullable String defaultPriorityId;

  private final @Nullable String defaultStatusId;

  private final boolean enableAssignmentNotifications;

  private AutoValue_InvestigationsConfig(
      @Nullable String defaultPriorityId,
      @Nullable String defaultStatusId,
      boolean enableAssignmentNotifications) {
    this.defaultPriorityId = defaultPriorityId;
    this.defaultStatusId = defaultStatusId;
    this.enableAssignmentNotifications = enableAssignmentNotifications;
  }

  /**
   * Serialized as "default_priority" and not as the accessor name; a rename here changes the
   * stored JSON shape.
   */
  @JsonProperty("default_priority")
  @Override
  public @Nullable String defaultPriorityId() {
    return defaultPriorityId;
  }

  @JsonProperty("default_status")
  @Override
  public @Nullable String defaultStatusId() {
    return defaultStatusId;
  }

  @JsonProperty("enable_assignment_notifications")
  @Override
  public boolean enableAssignmentNotifications() {
    return enableAssignmentNotifications;
  }

  @Override
  public String toString() {
    return "InvestigationsConfig{"
        + "defaultPriorityId=" + defaultPriorityId
        + ", defaultStatusId=" + defaultStatusId
        + ", enableAssignmentNotifications=" + enableAssignmentNotifications
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InvestigationsConfig) {
      InvestigationsConfig that = (InvestigationsConfig) o;
      // Null-aware comparison: two configs with no default priority are equal, and a null on one
      // side only makes them unequal.
      return (this.defaultPriorityId == null ? that.defaultPriorityId() == null : this.defaultPriorityId.equals(that.defaultPriorityId()))
          && (this.defaultStatusId == null ? that.defaultStatusId() == null : this.defaultStatusId.equals(that.defaultStatusId()))
          && this.enableAssignmentNotifications == that.enableAssignmentNotifications();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in one field. A null id adds 0, and the flag
    // adds 1231 or 1237, the same values Boolean.hashCode uses.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (defaultPriorityId == null) ? 0 : defaultPriorityId.hashCode();
    h$ *= 1000003;
    h$ ^= (defaultStatusId == null) ? 0 : defaultStatusId.hashCode();
    h$ *= 1000003;
    h$ ^= enableAssignmentNotifications ? 1231 : 1237;
    return h$;
  }

  @Override
  public InvestigationsConfig.Builder toBuilder() {
    return new AutoValue_InvestigationsConfig.Builder(this);
  }

  static final class Builder extends InvestigationsConfig.Builder {
    private @Nullable String defaultPriorityId;
    private @Nullable String defaultStatusId;
    private boolean enableAssignmentNotifications;
    /**
     * Bit 0 records whether the notification flag was supplied, because the primitive field alone
     * cannot tell an explicit false from never set.
     */
    private byte set$0;
    Builder() {
    }
    Builder(InvestigationsConfig source) {
      this.defaultPriorityId = source.defaultPriorityId();
      this.defaultStatusId = source.defaultStatusId();
      this.enableAssignmentNotifications = source.enableAssignmentNotifications();
      // Copying from a source counts the flag as already supplied, so a builder from toBuilder can
      // build without calling the setter.
      set$0 = (byte) 1;
    }
    @Override
    public InvestigationsConfig.Builder defaultPriorityId(@Nullable String defaultPriorityId) {
      this.defaultPriorityId = defaultPriorityId;
      return this;
    }
    @Override
    public InvestigationsConfig.Builder defaultStatusId(@Nullable String defaultStatusId) {
      this.defaultStatusId = defaultStatusId;
      return this;
    }
    @Override
    public InvestigationsConfig.Builder enableAssignmentNotifications(Boolean enableAssignmentNotifications) {
      // The boxed parameter lets null arrive here; it is rejected at once instead of failing later
      // on unboxing.
      if (enableAssignmentNotifications == null) {
        throw new NullPointerException("Null enableAssignmentNotifications");
      }
      this.enableAssignmentNotifications = enableAssignmentNotifications;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public InvestigationsConfig build() {
      // Only the flag is required and the ids may stay null. For example, new Builder().build()
      // throws "Missing required properties: enableAssignmentNotifications".
      if (set$0 != 1) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" enableAssignmentNotifications");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_InvestigationsConfig(
          this.defaultPriorityId,
          this.defaultStatusId,
          this.enableAssignmentNotifications);
    }
  }

}
