/*
 * Immutable record of one team-sync outcome: a success flag, a message, error strings, and the
 * sets of created, deleted and updated teams. Jackson reads it through the annotated accessors,
 * under snake_case keys. Instances come only from the nested Builder. Its setters copy each set
 * into an ImmutableSet, and build() checks that all six properties were set before calling the
 * private constructor. equals and hashCode cover the same six properties.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.zennoren.plugins.security.teams.TeamDTO;

 final class AutoValue_TeamSyncResult extends TeamSyncResult {

  private final boolean success;

  private final String message;

  private final ImmutableSet<String> errors;

  private final ImmutableSet<TeamDTO> createdTeams;

  private final ImmutableSet<TeamDTO> deletedTeams;

  private final ImmutableSet<TeamDTO> updatedTeams;

  /**
   * Does no null checks of its own; it relies on build() having rejected every unset property.
   */
  private AutoValue_TeamSyncResult(
      boolean success,
      String message,
      ImmutableSet<String> errors,
      ImmutableSet<TeamDTO> createdTeams,
      ImmutableSet<TeamDTO> deletedTeams,
      ImmutableSet<TeamDTO> updatedTeams) {
    this.success = success;
    this.message = message;
    this.errors = errors;
    this.createdTeams = createdTeams;
    this.deletedTeams = deletedTeams;
    this.updatedTeams = updatedTeams;
  }

  @JsonProperty("success")
  @Override
  public boolean success() {
    return success;
  }

  @JsonProperty("message")
  @Override
  public String message() {
    return message;
  }

  @JsonProperty("errors")
  @Override
  public ImmutableSet<String> errors() {
    return errors;
  }

  /**
   * The JSON key differs from the accessor name, so changing this string changes the serialized
   * field that readers see.
   */
  @JsonProperty("created_teams")
  @Override
  public ImmutableSet<TeamDTO> createdTeams() {
    return createdTeams;
  }

  @JsonProperty("deleted_teams")
  @Override
  public ImmutableSet<TeamDTO> deletedTeams() {
    return deletedTeams;
  }

  @JsonProperty("updated_teams")
  @Override
  public ImmutableSet<TeamDTO> updatedTeams() {
    return updatedTeams;
  }

  @Override
  public String toString() {
    return "TeamSyncResult{"
        + "success=" + success + ", "
        + "message=" + message + ", "
        + "errors=" + errors + ", "
        + "createdTeams=" + createdTeams + ", "
        + "deletedTeams=" + deletedTeams + ", "
        + "updatedTeams=" + updatedTeams
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any TeamSyncResult and compares through its accessors, so another subclass with
    // equal values is also equal.
    if (o instanceof TeamSyncResult) {
      TeamSyncResult that = (TeamSyncResult) o;
      // message and the sets are never null here, because build() refuses nulls, so calling equals
      // on them cannot throw.
      return (this.success == that.success())
           && this.message.equals(that.message())
           && this.errors.equals(that.errors())
           && this.createdTeams.equals(that.createdTeams())
           && this.deletedTeams.equals(that.deletedTeams())
           && this.updatedTeams.equals(that.updatedTeams());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each field, in the same field order as equals. For
    // example, success=true gives 1*1000003=1000003, then 1000003^1231; 1231 and 1237 are the
    // values Boolean.hashCode uses.
    int h = 1;
    h *= 1000003;
    h ^= this.success ? 1231 : 1237;
    h *= 1000003;
    h ^= this.message.hashCode();
    h *= 1000003;
    h ^= this.errors.hashCode();
    h *= 1000003;
    h ^= this.createdTeams.hashCode();
    h *= 1000003;
    h ^= this.deletedTeams.hashCode();
    h *= 1000003;
    h ^= this.updatedTeams.hashCode();
    return h;
  }

  static final class Builder extends TeamSyncResult.Builder {
    /**
     * Boxed Boolean so that null can mean "never set", which a plain false could not express.
     */
    private Boolean success;
    private String message;
    private ImmutableSet<String> errors;
    private ImmutableSet<TeamDTO> createdTeams;
    private ImmutableSet<TeamDTO> deletedTeams;
    private ImmutableSet<TeamDTO> updatedTeams;
    Builder() {
    }
    @Override
    public TeamSyncResult.Builder success(boolean success) {
      this.success = success;
      return this;
    }
    @Override
    public TeamSyncResult.Builder message(String message) {
      // A null message fails at once, here, rather than later in build().
      if (message == null) {
        throw new NullPointerException("Null message");
      }
      this.message = message;
      return this;
    }
    @Override
    public TeamSyncResult.Builder errors(Set<String> errors) {
      // ImmutableSet.copyOf throws on a null set or a null element, and the copy keeps later
      // changes to the caller's set out of this result.
      this.errors = ImmutableSet.copyOf(errors);
      return this;
    }
    @Override
    public TeamSyncResult.Builder createdTeams(Set<TeamDTO> createdTeams) {
      this.createdTeams = ImmutableSet.copyOf(createdTeams);
      return this;
    }
    @Override
    public TeamSyncResult.Builder deletedTeams(Set<TeamDTO> deletedTeams) {
      this.deletedTeams = ImmutableSet.copyOf(deletedTeams);
      return this;
    }
    @Override
    public TeamSyncResult.Builder updatedTeams(Set<TeamDTO> updatedTeams) {
      this.updatedTeams = ImmutableSet.copyOf(updatedTeams);
      return this;
    }
    @Override
    public TeamSyncResult build() {
      // Gathers the name of every unset property, each with a leading space. For example, if
      // success and errors are unset, build() throws "Missing required properties: success
      // errors".
      String missing = "";
      if (this.success == null) {
        missing += " success";
      }
      if (this.message == null) {
        missing += " message";
      }
      if (this.errors == null) {
        missing += " errors";
      }
      if (this.createdTeams == null) {
        missing += " createdTeams";
      }
      if (this.deletedTeams == null) {
        missing += " deletedTeams";
      }
      if (this.updatedTeams == null) {
        missing += " updatedTeams";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing success is safe here because the null check above already passed.
      return new AutoValue_TeamSyncResult(
          this.success,
          this.message,
          this.errors,
          this.createdTeams,
          this.deletedTeams,
          this.updatedTeams);
    }
  }

}
