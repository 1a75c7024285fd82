/*
 * Immutable value for updating a security event, with a required status and optional owner and
 * notes, exposed under their JSON names. It is built only through the nested Builder, and build
 * fails unless a status has been set.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

final class AutoValue_UpdateSecurityEventRequest extends UpdateSecurityEventRequest {

  private final SecurityEvent.Status status;

  @Nullable
  private final String owner;

  @Nullable
  private final String notes;

  private AutoValue_UpdateSecurityEventRequest(
      SecurityEvent.Status status,
      @Nullable String owner,
      @Nullable String notes) {
    this.status = status;
    this.owner = owner;
    this.notes = notes;
  }

  @JsonProperty("status")
  @Override
  public SecurityEvent.Status status() {
    return status;
  }

  @JsonProperty("owner")
  @Nullable
  @Override
  public String owner() {
    return owner;
  }

  @JsonProperty("notes")
  @Nullable
  @Override
  public String notes() {
    return notes;
  }

  @Override
  public String toString() {
    return "UpdateSecurityEventRequest{"
        + "status=" + status + ", "
        + "owner=" + owner + ", "
        + "notes=" + notes
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UpdateSecurityEventRequest) {
      UpdateSecurityEventRequest that = (UpdateSecurityEventRequest) o;
      // Status is never null and is compared directly; owner and notes count as equal when both
      // are null.
      return this.status.equals(that.status())
          && (this.owner == null ? that.owner() == null : this.owner.equals(that.owner()))
          && (this.notes == null ? that.notes() == null : this.notes.equals(that.notes()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    // A null owner or note contributes 0, which keeps hashCode consistent with the null-tolerant
    // equals.
    h$ ^= owner == null ? 0 : owner.hashCode();
    h$ *= 1000003;
    h$ ^= notes == null ? 0 : notes.hashCode();
    return h$;
  }

  static final class Builder extends UpdateSecurityEventRequest.Builder {
    private SecurityEvent.@org.jspecify.annotations.Nullable Status status;
    private String owner;
    private String notes;
    Builder() {
    }
    @Override
    public UpdateSecurityEventRequest.Builder status(SecurityEvent.Status status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    /**
     * Owner and notes have no null check, so passing null leaves them empty rather than failing.
     */
    @Override
    public UpdateSecurityEventRequest.Builder owner(String owner) {
      this.owner = owner;
      return this;
    }
    @Override
    public UpdateSecurityEventRequest.Builder notes(String notes) {
      this.notes = notes;
      return this;
    }
    @Override
    @Nullable String notes() {
      return notes;
    }
    @Override
    public UpdateSecurityEventRequest build() {
      // Status is the only property checked, so owner and notes may stay null.
      if (this.status == null) {
        String missing = " status";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UpdateSecurityEventRequest(
          this.status,
          this.owner,
          this.notes);
    }
  }

}
