/*
 * Immutable value for one entry of a bulk update: a required id plus optional name, priority,
 * status, assignee and archived flag. It is built only through the nested Builder, whose build()
 * refuses to proceed without an id. Jackson reads the annotated accessors, and equality and
 * hashing compare all six properties.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_BulkUpdateRequest extends BulkUpdateRequest {

  /**
   * Only required property; the setter and build() together guarantee it is non-null.
   */
  private final String id;

  /**
   * The optional properties stay null when not set, and a null here cannot be told apart from an
   * explicit null passed to a setter.
   */
  private final @Nullable String name;

  private final @Nullable Integer priority;

  private final @Nullable String status;

  private final @Nullable String assignedTo;

  private final @Nullable Boolean archived;

  private AutoValue_BulkUpdateRequest(
      String id,
      @Nullable String name,
      @Nullable Integer priority,
      @Nullable String status,
      @Nullable String assignedTo,
      @Nullable Boolean archived) {
    this.id = id;
    this.name = name;
    this.priority = priority;
    this.status = status;
    this.assignedTo = assignedTo;
    this.archived = archived;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("name")
  @Override
  public @Nullable String name() {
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
   * The only property whose JSON name, assigned_to, differs from its accessor.
   */
  @JsonProperty("assigned_to")
  @Override
  public @Nullable String assignedTo() {
    return assignedTo;
  }

  @JsonProperty("archived")
  @Override
  public @Nullable Boolean archived() {
    return archived;
  }

  @Override
  public String toString() {
    return "BulkUpdateRequest{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "priority=" + priority + ", "
        + "status=" + status + ", "
        + "assignedTo=" + assignedTo + ", "
        + "archived=" + archived
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any BulkUpdateRequest and reads the other side through its accessors; each nullable
    // pair must match by equals or both be null.
    if (o instanceof BulkUpdateRequest) {
      BulkUpdateRequest that = (BulkUpdateRequest) o;
      return this.id.equals(that.id())
          && (this.name == null ? that.name() == null : this.name.equals(that.name()))
          && (this.priority == null ? that.priority() == null : this.priority.equals(that.priority()))
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.assignedTo == null ? that.assignedTo() == null : this.assignedTo.equals(that.assignedTo()))
          && (this.archived == null ? that.archived() == null : this.archived.equals(that.archived()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Example with only id set: h = 1000003 ^ id.hashCode(), followed by five rounds that each
    // multiply by 1000003 and XOR in 0; overflow wraps silently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : this.name.hashCode();
    h$ *= 1000003;
    h$ ^= (priority == null) ? 0 : this.priority.hashCode();
    h$ *= 1000003;
    h$ ^= (status == null) ? 0 : this.status.hashCode();
    h$ *= 1000003;
    h$ ^= (assignedTo == null) ? 0 : this.assignedTo.hashCode();
    h$ *= 1000003;
    h$ ^= (archived == null) ? 0 : this.archived.hashCode();
    return h$;
  }

  /**
   * Mutable, unsynchronized builder whose fields start null; only id is checked at build time.
   */
  static final class Builder extends BulkUpdateRequest.Builder {
    private @org.jspecify.annotations.Nullable String id;
    private String name;
    private Integer priority;
    private String status;
    private String assignedTo;
    private Boolean archived;
    Builder() {
    }
    @Override
    public BulkUpdateRequest.Builder id(String id) {
      // Failing here keeps a null id from ever reaching build().
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public BulkUpdateRequest.Builder name(String name) {
      this.name = name;
      return this;
    }
    @Override
    public BulkUpdateRequest.Builder priority(Integer priority) {
      this.priority = priority;
      return this;
    }
    @Override
    public BulkUpdateRequest.Builder status(String status) {
      this.status = status;
      return this;
    }
    @Override
    public BulkUpdateRequest.Builder assignedTo(String assignedTo) {
      this.assignedTo = assignedTo;
      return this;
    }
    @Override
    public BulkUpdateRequest.Builder archived(Boolean archived) {
      this.archived = archived;
      return this;
    }
    @Override
    public BulkUpdateRequest build() {
      // Reached only when id() was never called; the message lists each missing name after a
      // leading space.
      if (this.id == null) {
        String missing = " id";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BulkUpdateRequest(
          this.id,
          this.name,
          this.priority,
          this.status,
          this.assignedTo,
          this.archived);
    }
  }

}
