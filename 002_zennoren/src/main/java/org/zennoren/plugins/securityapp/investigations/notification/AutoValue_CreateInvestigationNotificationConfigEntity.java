/*
 * Holds the content-pack form of the investigation notification settings. Every property except
 * type is a ValueReference rather than a plain value, so it can be exported and later resolved
 * against parameters. Instances come only from the nested Builder, whose build() requires a type
 * and a createNewInvestigation reference and leaves the four investigation references optional.
 * equals, hashCode and toString cover all six properties, and toBuilder() copies an instance into
 * a fresh builder for making modified copies.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * Final, with a private constructor, so a built entity cannot be altered; any change goes through
 * toBuilder().
 */
final class AutoValue_CreateInvestigationNotificationConfigEntity extends CreateInvestigationNotificationConfigEntity {

  private final String type;

  /**
   * Unlike in the plain config, the flag here is an object reference, so its absence shows as
   * null.
   */
  private final ValueReference createNewInvestigation;

  private final @Nullable ValueReference investigationPriority;

  private final @Nullable ValueReference investigationStatus;

  private final @Nullable ValueReference investigationAssignedTo;

  private final @Nullable ValueReference investigationId;

  /**
   * Assigns the values as given. Builder.build() has already checked type and
   * createNewInvestigation for null, so only the four investigation references can be null in an
   * instance.
   */
  private AutoValue_CreateInvestigationNotificationConfigEntity(
      String type,
      ValueReference createNewInvestigation,
      @Nullable ValueReference investigationPriority,
      @Nullable ValueReference investigationStatus,
      @Nullable ValueReference investigationAssignedTo,
      @Nullable ValueReference investigationId) {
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
  public ValueReference createNewInvestigation() {
    return createNewInvestigation;
  }

  @JsonProperty(value = "investigation_priority")
  @Nullable
  @Override
  public ValueReference investigationPriority() {
    return investigationPriority;
  }

  @JsonProperty(value = "investigation_status")
  @Nullable
  @Override
  public ValueReference investigationStatus() {
    return investigationStatus;
  }

  @JsonProperty(value = "investigation_assigned_to")
  @Nullable
  @Override
  public ValueReference investigationAssignedTo() {
    return investigationAssignedTo;
  }

  @JsonProperty(value = "investigation_id")
  @Nullable
  @Override
  public ValueReference investigationId() {
    return investigationId;
  }

  @Override
  public String toString() {
    return "CreateInvestigationNotificationConfigEntity{"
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
    // Compares against any CreateInvestigationNotificationConfigEntity through its accessors, so
    // equality rests on property values, and each ValueReference decides equality through its own
    // equals().
    if (o instanceof CreateInvestigationNotificationConfigEntity) {
      CreateInvestigationNotificationConfigEntity that = (CreateInvestigationNotificationConfigEntity) o;
      // type and createNewInvestigation are dereferenced without null checks because build() never
      // lets them be null. The optional references match only when both are null or equal.
      return this.type.equals(that.type())
          && this.createNewInvestigation.equals(that.createNewInvestigation())
          && (this.investigationPriority == null ? that.investigationPriority() == null : this.investigationPriority.equals(that.investigationPriority()))
          && (this.investigationStatus == null ? that.investigationStatus() == null : this.investigationStatus.equals(that.investigationStatus()))
          && (this.investigationAssignedTo == null ? that.investigationAssignedTo() == null : this.investigationAssignedTo.equals(that.investigationAssignedTo()))
          && (this.investigationId == null ? that.investigationId() == null : this.investigationId.equals(that.investigationId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each property in order, multiplies by 1000003 and XORs in that
    // property's hash, using 0 for a null reference. It reads the same six properties that
    // equals() compares, which keeps equal objects on equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.createNewInvestigation.hashCode();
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

  @Override
  public CreateInvestigationNotificationConfigEntity.Builder toBuilder() {
    return new AutoValue_CreateInvestigationNotificationConfigEntity.Builder(this);
  }

  /**
   * Every builder field starts null, and setters return the builder for chaining. The two required
   * setters throw NullPointerException at once on null input, while the optional ones accept null.
   */
  static final class Builder extends CreateInvestigationNotificationConfigEntity.Builder {
    private @Nullable String type;
    private @Nullable ValueReference createNewInvestigation;
    private ValueReference investigationPriority;
    private ValueReference investigationStatus;
    private ValueReference investigationAssignedTo;
    private ValueReference investigationId;
    Builder() {
    }
    /**
     * Copies all six properties from an already built entity, so the required ones are present.
     * The setters cannot clear them, so build() on such a builder succeeds.
     */
    Builder(CreateInvestigationNotificationConfigEntity source) {
      this.type = source.type();
      this.createNewInvestigation = source.createNewInvestigation();
      this.investigationPriority = source.investigationPriority();
      this.investigationStatus = source.investigationStatus();
      this.investigationAssignedTo = source.investigationAssignedTo();
      this.investigationId = source.investigationId();
    }
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder createNewInvestigation(ValueReference createNewInvestigation) {
      // Rejecting null here lets build() treat a null field as "never set", without the separate
      // flag that the plain config's builder needs for its primitive boolean.
      if (createNewInvestigation == null) {
        throw new NullPointerException("Null createNewInvestigation");
      }
      this.createNewInvestigation = createNewInvestigation;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder investigationPriority(ValueReference investigationPriority) {
      // Null is allowed and leaves the property absent in the built entity; toContentPackEntity
      // passes null this way for an unset optional value.
      this.investigationPriority = investigationPriority;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder investigationStatus(ValueReference investigationStatus) {
      this.investigationStatus = investigationStatus;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder investigationAssignedTo(ValueReference investigationAssignedTo) {
      this.investigationAssignedTo = investigationAssignedTo;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder investigationId(ValueReference investigationId) {
      this.investigationId = investigationId;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity build() {
      // Collects every missing name before throwing. With the no-arg constructor and nothing set,
      // the message is "Missing required properties: type createNewInvestigation"; builders from
      // create() already carry the type, so for them only the flag can be missing.
      if (this.type == null
          || this.createNewInvestigation == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.createNewInvestigation == null) {
          missing.append(" createNewInvestigation");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CreateInvestigationNotificationConfigEntity(
          this.type,
          this.createNewInvestigation,
          this.investigationPriority,
          this.investigationStatus,
          this.investigationAssignedTo,
          this.investigationId);
    }
  }

}
