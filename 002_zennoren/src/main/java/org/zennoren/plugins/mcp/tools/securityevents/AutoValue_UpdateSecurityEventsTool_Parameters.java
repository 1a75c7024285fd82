/*
 * Immutable request for updating one or more security events. It holds the target ids as one
 * comma-separated string and optional changes to owner, status, full notes and appended notes.
 * Callers fill the nested Builder; only ids is mandatory, and a null value is rejected both in the
 * setter and again in build(). equals and hashCode cover all five properties, and a null optional
 * matches only another null. The JSON annotations set the wire names, including additional_notes
 * for the appended text.
 */
package org.zennoren.plugins.mcp.tools.securityevents;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

final class AutoValue_UpdateSecurityEventsTool_Parameters extends UpdateSecurityEventsTool.Parameters {

  private final @NotBlank String ids;

  private final @Nullable String owner;

  /**
   * Typed as the SecurityEvent.Status enum, so Jackson rejects a status name that is not one of
   * its constants before any update runs.
   */
  private final @Nullable SecurityEvent.Status status;

  /**
   * Notes and additionalNotes may both be set at once; this class carries them side by side and
   * leaves how they combine to the consumer.
   */
  private final @Nullable String notes;

  private final @Nullable String additionalNotes;

  private AutoValue_UpdateSecurityEventsTool_Parameters(
      @NotBlank String ids,
      @Nullable String owner,
      @Nullable SecurityEvent.Status status,
      @Nullable String notes,
      @Nullable String additionalNotes) {
    this.ids = ids;
    this.owner = owner;
    this.status = status;
    this.notes = notes;
    this.additionalNotes = additionalNotes;
  }

  @JsonPropertyDescription("Comma-separated list of Security Event IDs to update (e.g., \"evt_123,evt_456\")")
  @JsonProperty(value = "ids")
  @NotBlank
  @Override
  public String ids() {
    return ids;
  }

  @JsonPropertyDescription("Assign user/team as new owner (get IDs via get_possible_investigation_values)")
  @JsonProperty(value = "owner")
  @Nullable
  @Override
  public String owner() {
    return owner;
  }

  @JsonPropertyDescription("Update status (get values via get_possible_investigation_values)")
  @JsonProperty(value = "status")
  @Nullable
  @Override
  public SecurityEvent.Status status() {
    return status;
  }

  @JsonPropertyDescription("Replace all existing notes with this text")
  @JsonProperty(value = "notes")
  @Nullable
  @Override
  public String notes() {
    return notes;
  }

  @JsonPropertyDescription("Append this text to existing notes")
  @JsonProperty(value = "additional_notes")
  @Nullable
  @Override
  public String additionalNotes() {
    return additionalNotes;
  }

  @Override
  public String toString() {
    return "Parameters{"
        + "ids=" + ids + ", "
        + "owner=" + owner + ", "
        + "status=" + status + ", "
        + "notes=" + notes + ", "
        + "additionalNotes=" + additionalNotes
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UpdateSecurityEventsTool.Parameters) {
      UpdateSecurityEventsTool.Parameters that = (UpdateSecurityEventsTool.Parameters) o;
      // ids is compared directly because build() guarantees it is non-null; every optional field
      // uses a null-aware comparison.
      return this.ids.equals(that.ids())
          && (this.owner == null ? that.owner() == null : this.owner.equals(that.owner()))
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.notes == null ? that.notes() == null : this.notes.equals(that.notes()))
          && (this.additionalNotes == null ? that.additionalNotes() == null : this.additionalNotes.equals(that.additionalNotes()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Same multiply-by-1000003-then-XOR scheme as equals' field order. Null optionals contribute
    // 0, so a request with only ids set hashes from ids alone, multiplied through five rounds.
    h *= 1000003;
    h ^= this.ids.hashCode();
    h *= 1000003;
    h ^= (this.owner == null) ? 0 : this.owner.hashCode();
    h *= 1000003;
    h ^= (this.status == null) ? 0 : this.status.hashCode();
    h *= 1000003;
    h ^= (this.notes == null) ? 0 : this.notes.hashCode();
    h *= 1000003;
    h ^= (this.additionalNotes == null) ? 0 : this.additionalNotes.hashCode();
    return h;
  }

  static final class Builder extends UpdateSecurityEventsTool.Parameters.Builder {
    /**
     * Null here means ids was never set, which is what build() checks.
     */
    private @NotBlank @org.jspecify.annotations.Nullable String ids;
    private String owner;
    private SecurityEvent.Status status;
    private String notes;
    private String additionalNotes;
    @Override
    public UpdateSecurityEventsTool.Parameters.Builder ids(String ids) {
      // Rejecting null in the setter means a null can only reach build() when the setter was never
      // called.
      if (ids == null) {
        throw new NullPointerException("Null ids");
      }
      this.ids = ids;
      return this;
    }
    @Override
    public UpdateSecurityEventsTool.Parameters.Builder owner(@Nullable String owner) {
      this.owner = owner;
      return this;
    }
    @Override
    public UpdateSecurityEventsTool.Parameters.Builder status(@Nullable SecurityEvent.Status status) {
      this.status = status;
      return this;
    }
    @Override
    public UpdateSecurityEventsTool.Parameters.Builder notes(@Nullable String notes) {
      this.notes = notes;
      return this;
    }
    @Override
    public UpdateSecurityEventsTool.Parameters.Builder additionalNotes(@Nullable String additionalNotes) {
      this.additionalNotes = additionalNotes;
      return this;
    }
    @Override
    public UpdateSecurityEventsTool.Parameters build() {
      // Only ids is required; all update fields stay null when omitted, so a request may carry no
      // change at all.
      if (this.ids == null) {
        String missing = " ids";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UpdateSecurityEventsTool_Parameters(
          this.ids,
          this.owner,
          this.status,
          this.notes,
          this.additionalNotes);
    }
  }

}
