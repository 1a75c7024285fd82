/*
 * Holds an immutable request to create an event, with a required event id and status and an
 * optional owner and notes, plus a builder that enforces those rules. The builder collects values
 * through chained setters and rejects null for the two required values at once. build() names
 * every required value still missing in one exception. equals and hashCode treat owner and notes
 * as matching when both are null.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

@SuppressWarnings("ALL")
final class AutoValue_CreateSecurityEventRequest extends CreateSecurityEventRequest {

  private final String eventId;

  private final SecurityEvent.Status status;

  /**
   * May be null; equals, hashCode and toString all handle the null case.
   */
  @Nullable
  private final String owner;

  @Nullable
  private final String notes;

  private AutoValue_CreateSecurityEventRequest(
      String eventId,
      SecurityEvent.Status status,
      @Nullable String owner,
      @Nullable String notes) {
    this.eventId = eventId;
    this.status = status;
    this.owner = owner;
    this.notes = notes;
  }

  /**
   * Jackson maps this accessor to the JSON property event_id instead of the Java name.
   */
  @JsonProperty(value = "event_id")
  @Override
  public String eventId() {
    return eventId;
  }

  @JsonProperty(value = "status")
  @Override
  public SecurityEvent.Status status() {
    return status;
  }

  @JsonProperty(value = "owner")
  @Nullable
  @Override
  public String owner() {
    return owner;
  }

  @JsonProperty(value = "notes")
  @Nullable
  @Override
  public String notes() {
    return notes;
  }

  @Override
  public String toString() {
    return "CreateSecurityEventRequest{"
        + "eventId=" + eventId + ", "
        + "status=" + status + ", "
        + "owner=" + owner + ", "
        + "notes=" + notes
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    // Same-reference shortcut. Otherwise the other object is read through its accessors, so any
    // CreateSecurityEventRequest with equal values matches, not only this class.
    if (o == this) {
      return true;
    }
    if (o instanceof CreateSecurityEventRequest) {
      CreateSecurityEventRequest that = (CreateSecurityEventRequest) o;
      // eventId and status are called directly because build() never lets them be null. owner and
      // notes count as equal when both sides are null.
      return this.eventId.equals(that.eventId())
          && this.status.equals(that.status())
          && (this.owner == null ? that.owner() == null : this.owner.equals(that.owner()))
          && (this.notes == null ? that.notes() == null : this.notes.equals(that.notes()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in that field's hash, with a
    // null field counting as 0. After the first field the value is 1000003 ^ eventId.hashCode().
    // Keep the fields in the same set as equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= eventId.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= (owner == null) ? 0 : owner.hashCode();
    h$ *= 1000003;
    h$ ^= (notes == null) ? 0 : notes.hashCode();
    return h$;
  }

  static final class Builder extends CreateSecurityEventRequest.Builder {
    /**
     * Null here only means "not yet set"; build() refuses to continue while it stays null.
     */
    private @org.jspecify.annotations.Nullable String eventId;
    private SecurityEvent.@org.jspecify.annotations.Nullable Status status;
    private String owner;
    private String notes;
    Builder() {
    }
    @Override
    public CreateSecurityEventRequest.Builder eventId(String eventId) {
      // Fails at the setter, so a null is caught where it was passed rather than later at build().
      if (eventId == null) {
        throw new NullPointerException("Null eventId");
      }
      this.eventId = eventId;
      return this;
    }
    @Override
    public CreateSecurityEventRequest.Builder status(SecurityEvent.Status status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public CreateSecurityEventRequest.Builder owner(String owner) {
      // Accepts null with no check, because owner is optional.
      this.owner = owner;
      return this;
    }
    @Override
    public CreateSecurityEventRequest.Builder notes(String notes) {
      this.notes = notes;
      return this;
    }
    @Override
    public CreateSecurityEventRequest build() {
      // Collects every missing required name before throwing. With neither value set, the message
      // reads "Missing required properties: eventId status".
      if (this.eventId == null
          || this.status == null) {
        StringBuilder missing = new StringBuilder();
        if (this.eventId == null) {
          missing.append(" eventId");
        }
        if (this.status == null) {
          missing.append(" status");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CreateSecurityEventRequest(
          this.eventId,
          this.status,
          this.owner,
          this.notes);
    }
  }

}
