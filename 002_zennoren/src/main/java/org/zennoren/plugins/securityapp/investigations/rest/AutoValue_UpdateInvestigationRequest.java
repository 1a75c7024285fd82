/*
 * Immutable holder of five optional fields: name, archived flag, priority, status and assignee.
 * All are object types, so null means "not supplied" rather than a default value. Instances come
 * only from the nested Builder, which does no checks, so build() never throws and any field that
 * was not set stays null. equals and hashCode compare all five fields null-safely.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_UpdateInvestigationRequest extends UpdateInvestigationRequest {

  private final @Nullable String name;

  /**
   * A boxed Boolean, so null ("not sent") stays distinct from false.
   */
  private final @Nullable Boolean archived;

  /**
   * A boxed Integer, so an absent priority is null rather than 0.
   */
  private final @Nullable Integer priority;

  private final @Nullable String status;

  private final @Nullable String assignedTo;

  private AutoValue_UpdateInvestigationRequest(
      @Nullable String name,
      @Nullable Boolean archived,
      @Nullable Integer priority,
      @Nullable String status,
      @Nullable String assignedTo) {
    this.name = name;
    this.archived = archived;
    this.priority = priority;
    this.status = status;
    this.assignedTo = assignedTo;
  }

  @JsonProperty("name")
  @Override
  @Nullable public String name() {
    return name;
  }

  @JsonProperty("archived")
  @Override
  @Nullable public Boolean archived() {
    return archived;
  }

  @JsonProperty("priority")
  @Override
  @Nullable public Integer priority() {
    return priority;
  }

  @JsonProperty("status")
  @Override
  @Nullable public String status() {
    return status;
  }

  /**
   * The JSON key is "assigned_to", snake case, not the accessor name.
   */
  @JsonProperty("assigned_to")
  @Override
  @Nullable public String assignedTo() {
    return assignedTo;
  }

  @Override
  public String toString() {
    return "UpdateInvestigationRequest{"
        + "name=" + name + ", "
        + "archived=" + archived + ", "
        + "priority=" + priority + ", "
        + "status=" + status + ", "
        + "assignedTo=" + assignedTo
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UpdateInvestigationRequest) {
      UpdateInvestigationRequest that = (UpdateInvestigationRequest) o;
      // Integer and Boolean are compared with equals, by value, so two separately boxed priorities
      // of 500 count as equal even when they are different objects.
      return (this.name == null ? that.name() == null : this.name.equals(that.name()))
           && (this.archived == null ? that.archived() == null : this.archived.equals(that.archived()))
           && (this.priority == null ? that.priority() == null : this.priority.equals(that.priority()))
           && (this.status == null ? that.status() == null : this.status.equals(that.status()))
           && (this.assignedTo == null ? that.assignedTo() == null : this.assignedTo.equals(that.assignedTo()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= (archived == null) ? 0 : archived.hashCode();
    h$ *= 1000003;
    // Integer.hashCode is the int value itself, so a priority of 3 XORs in 3; Boolean contributes
    // 1231 or 1237.
    h$ ^= (priority == null) ? 0 : priority.hashCode();
    h$ *= 1000003;
    h$ ^= (status == null) ? 0 : status.hashCode();
    h$ *= 1000003;
    h$ ^= (assignedTo == null) ? 0 : assignedTo.hashCode();
    return h$;
  }

  /**
   * Unlike the priority and status builders, it neither tracks which setters ran nor rejects
   * nulls.
   */
  static final class Builder extends UpdateInvestigationRequest.Builder {
    private String name;
    private Boolean archived;
    private Integer priority;
    private String status;
    private String assignedTo;
    Builder() {
    }
    @Override
    public UpdateInvestigationRequest.Builder name(String name) {
      this.name = name;
      return this;
    }
    @Override
    public UpdateInvestigationRequest.Builder archived(Boolean archived) {
      this.archived = archived;
      return this;
    }
    @Override
    public UpdateInvestigationRequest.Builder priority(Integer priority) {
      this.priority = priority;
      return this;
    }
    @Override
    public UpdateInvestigationRequest.Builder status(String status) {
      this.status = status;
      return this;
    }
    @Override
    public UpdateInvestigationRequest.Builder assignedTo(String assignedTo) {
      this.assignedTo = assignedTo;
      return this;
    }
    @Override
    public UpdateInvestigationRequest build() {
      return new AutoValue_UpdateInvestigationRequest(
          this.name,
          this.archived,
          this.priority,
          this.status,
          this.assignedTo);
    }
  }

}
