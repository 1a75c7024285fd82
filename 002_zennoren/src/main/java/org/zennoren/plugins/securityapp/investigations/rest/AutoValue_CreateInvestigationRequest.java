/*
 * Immutable value for creating an investigation: a required name plus optional priority, status,
 * assignee and note. It is built only through the nested Builder, whose build() throws
 * IllegalStateException if name was never set. Jackson reads the annotated accessors, and equality
 * and hashing cover all five properties.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_CreateInvestigationRequest extends CreateInvestigationRequest {

  /**
   * Required property, never null in a built instance; every other property stays null when unset.
   */
  private final String name;

  private final @Nullable Integer priority;

  private final @Nullable String status;

  private final @Nullable String assignedTo;

  private final @Nullable String note;

  private AutoValue_CreateInvestigationRequest(
      String name,
      @Nullable Integer priority,
      @Nullable String status,
      @Nullable String assignedTo,
      @Nullable String note) {
    this.name = name;
    this.priority = priority;
    this.status = status;
    this.assignedTo = assignedTo;
    this.note = note;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("priority")
  @Override
  public @Nullable Integer priority() {
    return priority;
  }

  @JsonProperty("status")
  @Override
  public @Nullable String status() {
    return status;
  }

  /**
   * Serialized as assigned_to rather than the accessor name.
   */
  @JsonProperty("assigned_to")
  @Override
  public @Nullable String assignedTo() {
    return assignedTo;
  }

  /**
   * The JSON key is notes, while the accessor and toString use note.
   */
  @JsonProperty("notes")
  @Override
  public @Nullable String note() {
    return note;
  }

  @Override
  public String toString() {
    return "CreateInvestigationRequest{"
        + "name=" + name + ", "
        + "priority=" + priority + ", "
        + "status=" + status + ", "
        + "assignedTo=" + assignedTo + ", "
        + "note=" + note
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any CreateInvestigationRequest and reads the other side through its accessors; each
    // nullable pair must match by equals or both be null.
    if (o instanceof CreateInvestigationRequest) {
      CreateInvestigationRequest that = (CreateInvestigationRequest) o;
      return this.name.equals(that.name())
          && (this.priority == null ? that.priority() == null : this.priority.equals(that.priority()))
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.assignedTo == null ? that.assignedTo() == null : this.assignedTo.equals(that.assignedTo()))
          && (this.note == null ? that.note() == null : this.note.equals(that.note()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each field hash in declaration order, counting null as 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= (priority == null) ? 0 : this.priority.hashCode();
    h$ *= 1000003;
    h$ ^= (status == null) ? 0 : this.status.hashCode();
    h$ *= 1000003;
    h$ ^= (assignedTo == null) ? 0 : this.assignedTo.hashCode();
    h$ *= 1000003;
    h$ ^= (note == null) ? 0 : this.note.hashCode();
    return h$;
  }

  /**
   * Mutable, unsynchronized builder; build() may be called more than once, and each call creates a
   * new instance from the current field values.
   */
  static final class Builder extends CreateInvestigationRequest.Builder {
    private @org.jspecify.annotations.Nullable String name;
    private Integer priority;
    private String status;
    private String assignedTo;
    private String note;
    Builder() {
    }
    @Override
    public CreateInvestigationRequest.Builder name(String name) {
      // Failing here keeps a null name from ever reaching build().
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public CreateInvestigationRequest.Builder priority(Integer priority) {
      this.priority = priority;
      return this;
    }
    @Override
    public CreateInvestigationRequest.Builder status(String status) {
      this.status = status;
      return this;
    }
    @Override
    public CreateInvestigationRequest.Builder assignedTo(String assignedTo) {
      this.assignedTo = assignedTo;
      return this;
    }
    @Override
    public CreateInvestigationRequest.Builder note(String note) {
      this.note = note;
      return this;
    }
    @Override
    public CreateInvestigationRequest build() {
      // Reached only when name() was never called; the message lists each missing name after a
      // leading space.
      if (this.name == null) {
        String missing = " name";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CreateInvestigationRequest(
          this.name,
          this.priority,
          this.status,
          this.assignedTo,
          this.note);
    }
  }

}
