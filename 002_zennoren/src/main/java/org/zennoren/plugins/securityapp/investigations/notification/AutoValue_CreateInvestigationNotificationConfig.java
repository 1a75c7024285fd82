/*
 * Holds one immutable set of investigation-notification settings, together with the mutable
 * builder that assembles it. The builder collects values through chained setters. build() refuses
 * to create an instance until both the type string and the createNewInvestigation flag are
 * supplied, while the four investigation fields may stay null. Jackson reads values through the
 * annotated accessors. toBuilder() seeds a fresh builder from an existing instance, so a copy can
 * differ in a single field; that is how a stored config gets its investigation id replaced.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Final, with a private constructor, so instances come only from Builder.build() and never change
 * afterwards.
 */
final class AutoValue_CreateInvestigationNotificationConfig extends CreateInvestigationNotificationConfig {

  private final String type;

  private final boolean createNewInvestigation;

  private final @Nullable Integer investigationPriority;

  private final @Nullable String investigationStatus;

  private final @Nullable String investigationAssignedTo;

  private final @Nullable String investigationId;

  /**
   * Stores the values as given. The null checks on type and createNewInvestigation run in
   * Builder.build() before this is reached, so type is never null in a built instance.
   */
  private AutoValue_CreateInvestigationNotificationConfig(
      String type,
      boolean createNewInvestigation,
      @Nullable Integer investigationPriority,
      @Nullable String investigationStatus,
      @Nullable String investigationAssignedTo,
      @Nullable String investigationId) {
    this.type = type;
    this.createNewInvestigation = createNewInvestigation;
    this.investigationPriority = investigationPriority;
    this.investigationStatus = investigationStatus;
    this.investigationAssignedTo = investigationAssignedTo;
    this.investigationId = investigationId;
  }

  @JsonProperty(value = "type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "create_new_investigation")
  @Override
  public boolean createNewInvestigation() {
    return createNewInvestigation;
  }

  @JsonProperty(value = "investigation_priority")
  @Nullable
  @Override
  public Integer investigationPriority() {
    return investigationPriority;
  }

  @JsonProperty(value = "investigation_status")
  @Nullable
  @Override
  public String investigationStatus() {
    return investigationStatus;
  }

  @JsonProperty(value = "investigation_assigned_to")
  @Nullable
  @Override
  public String investigationAssignedTo() {
    return investigationAssignedTo;
  }

  @JsonProperty(value = "investigation_id")
  @Nullable
  @Override
  public String investigationId() {
    return investigationId;
  }

  @Override
  public String toString() {
    return "CreateInvestigationNotificationConfig{"
        + "type=" + type + ", "
        + "createNewInvestigation=" + createNewInvestigation + ", "
        + "investigationPriority=" + investigationPriority + ", "
        + "investigationStatus=" + investigationStatus + ", "
        + "investigationAssignedTo=" + investigationAssignedTo + ", "
        + "investigationId=" + investigationId
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any CreateInvestigationNotificationConfig, not only this class, and reads the other
    // side through its accessors, so equality depends only on the six property values.
    if (o instanceof CreateInvestigationNotificationConfig) {
      CreateInvestigationNotificationConfig that = (CreateInvestigationNotificationConfig) o;
      // type is dereferenced directly because build() guarantees it is non-null. Each nullable
      // field counts as equal only when both sides are null or equals() holds.
      return this.type.equals(that.type())
          && this.createNewInvestigation == that.createNewInvestigation()
          && (this.investigationPriority == null ? that.investigationPriority() == null : this.investigationPriority.equals(that.investigationPriority()))
          && (this.investigationStatus == null ? that.investigationStatus() == null : this.investigationStatus.equals(that.investigationStatus()))
          && (this.investigationAssignedTo == null ? that.investigationAssignedTo() == null : this.investigationAssignedTo.equals(that.investigationAssignedTo()))
          && (this.investigationId == null ? that.investigationId() == null : this.investigationId.equals(that.investigationId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starting from 1, folds the fields in declaration order: multiply the running value by
    // 1000003, then XOR in the field's hash. A null field contributes 0, and the boolean
    // contributes 1231 or 1237, the values Boolean.hashCode uses, so instances that are equal per
    // equals() always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.createNewInvestigation ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (investigationPriority == null) ? 0 : this.investigationPriority.hashCode();
    h$ *= 1000003;
    h$ ^= (investigationStatus == null) ? 0 : this.investigationStatus.hashCode();
    h$ *= 1000003;
    h$ ^= (investigationAssignedTo == null) ? 0 : this.investigationAssignedTo.hashCode();
    h$ *= 1000003;
    h$ ^= (investigationId == null) ? 0 : this.investigationId.hashCode();
    return h$;
  }

  /**
   * Returns a builder pre-filled from this instance; calling build() on it unchanged yields an
   * equal object.
   */
  @Override
  public CreateInvestigationNotificationConfig.Builder toBuilder() {
    return new AutoValue_CreateInvestigationNotificationConfig.Builder(this);
  }

  /**
   * Mutable staging area whose setters return this for chaining. Nothing is validated until
   * build(), except that type rejects null at once.
   */
  static final class Builder extends CreateInvestigationNotificationConfig.Builder {
    private @Nullable String type;
    private boolean createNewInvestigation;
    private Integer investigationPriority;
    private String investigationStatus;
    private String investigationAssignedTo;
    private String investigationId;
    /**
     * Bit 0 records whether createNewInvestigation was set, because a primitive boolean defaults
     * to false and cannot show its absence by being null.
     */
    private byte set$0;
    Builder() {
    }
    Builder(CreateInvestigationNotificationConfig source) {
      this.type = source.type();
      this.createNewInvestigation = source.createNewInvestigation();
      this.investigationPriority = source.investigationPriority();
      this.investigationStatus = source.investigationStatus();
      this.investigationAssignedTo = source.investigationAssignedTo();
      this.investigationId = source.investigationId();
      // Marks the flag as set because it was copied from a complete instance, so build() succeeds
      // on an unmodified copy.
      set$0 = (byte) 1;
    }
    @Override
    public CreateInvestigationNotificationConfig.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfig.Builder createNewInvestigation(boolean createNewInvestigation) {
      this.createNewInvestigation = createNewInvestigation;
      // Setting false still counts: only this bit, not the value, tells build() that the property
      // was supplied.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfig.Builder investigationPriority(Integer investigationPriority) {
      this.investigationPriority = investigationPriority;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfig.Builder investigationStatus(String investigationStatus) {
      this.investigationStatus = investigationStatus;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfig.Builder investigationAssignedTo(String investigationAssignedTo) {
      this.investigationAssignedTo = investigationAssignedTo;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfig.Builder investigationId(String investigationId) {
      this.investigationId = investigationId;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfig build() {
      // Fails if either required property is missing. Example: a builder with only type set has
      // set$0 == 0, so the message is "Missing required properties: createNewInvestigation".
      if (set$0 != 1
          || this.type == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" createNewInvestigation");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CreateInvestigationNotificationConfig(
          this.type,
          this.createNewInvestigation,
          this.investigationPriority,
          this.investigationStatus,
          this.investigationAssignedTo,
          this.investigationId);
    }
  }

}
