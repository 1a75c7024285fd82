/*
 * Immutable value for a team-sync backend test request, bound from JSON through the snake_case
 * names auth_service_backend_id, auth_service_backend_configuration and
 * team_sync_backend_configuration. The optional id points at a stored authentication service
 * backend, while the two configurations carry the settings under test. The nested Builder defaults
 * the id to empty, requires both configurations and rejects a missing one at build. Equality and
 * hashing compare all three fields.
 */
package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.jspecify.annotations.Nullable;

final class AutoValue_TeamSyncTestBackendRequest extends TeamSyncTestBackendRequest {

  /**
   * Holds Optional.empty() rather than null when no id was given, since the builder starts empty
   * and wraps with ofNullable.
   */
  private final Optional<String> authServiceBackendId;

  private final AuthServiceBackendDTO authServiceBackendConfiguration;

  private final TeamSyncBackendDTO teamSyncBackendConfiguration;

  private AutoValue_TeamSyncTestBackendRequest(
      Optional<String> authServiceBackendId,
      AuthServiceBackendDTO authServiceBackendConfiguration,
      TeamSyncBackendDTO teamSyncBackendConfiguration) {
    this.authServiceBackendId = authServiceBackendId;
    this.authServiceBackendConfiguration = authServiceBackendConfiguration;
    this.teamSyncBackendConfiguration = teamSyncBackendConfiguration;
  }

  @JsonProperty("auth_service_backend_id")
  @Override
  public Optional<String> authServiceBackendId() {
    return authServiceBackendId;
  }

  @JsonProperty("auth_service_backend_configuration")
  @Override
  public AuthServiceBackendDTO authServiceBackendConfiguration() {
    return authServiceBackendConfiguration;
  }

  @JsonProperty("team_sync_backend_configuration")
  @Override
  public TeamSyncBackendDTO teamSyncBackendConfiguration() {
    return teamSyncBackendConfiguration;
  }

  @Override
  public String toString() {
    return "TeamSyncTestBackendRequest{"
        + "authServiceBackendId=" + authServiceBackendId + ", "
        + "authServiceBackendConfiguration=" + authServiceBackendConfiguration + ", "
        + "teamSyncBackendConfiguration=" + teamSyncBackendConfiguration
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any TeamSyncTestBackendRequest is accepted and compared through its accessors; Optional
    // equality means two requests without an id match on that field.
    if (o instanceof TeamSyncTestBackendRequest) {
      TeamSyncTestBackendRequest that = (TeamSyncTestBackendRequest) o;
      return this.authServiceBackendId.equals(that.authServiceBackendId())
          && this.authServiceBackendConfiguration.equals(that.authServiceBackendConfiguration())
          && this.teamSyncBackendConfiguration.equals(that.teamSyncBackendConfiguration());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-then-XOR scheme over the three fields in declaration order;
    // reordering these steps changes every resulting hash value.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= authServiceBackendId.hashCode();
    h$ *= 1000003;
    h$ ^= authServiceBackendConfiguration.hashCode();
    h$ *= 1000003;
    h$ ^= teamSyncBackendConfiguration.hashCode();
    return h$;
  }

  static final class Builder extends TeamSyncTestBackendRequest.Builder {
    /**
     * Starts empty so a builder that never sets the id still builds.
     */
    private Optional<String> authServiceBackendId = Optional.empty();
    private @Nullable AuthServiceBackendDTO authServiceBackendConfiguration;
    private @Nullable TeamSyncBackendDTO teamSyncBackendConfiguration;
    Builder() {
    }
    @Override
    public TeamSyncTestBackendRequest.Builder authServiceBackendId(@javax.annotation.Nullable String authServiceBackendId) {
      this.authServiceBackendId = Optional.ofNullable(authServiceBackendId);
      return this;
    }
    @Override
    public TeamSyncTestBackendRequest.Builder authServiceBackendConfiguration(AuthServiceBackendDTO authServiceBackendConfiguration) {
      // A null configuration fails right away instead of surfacing at build time.
      if (authServiceBackendConfiguration == null) {
        throw new NullPointerException("Null authServiceBackendConfiguration");
      }
      this.authServiceBackendConfiguration = authServiceBackendConfiguration;
      return this;
    }
    @Override
    public TeamSyncTestBackendRequest.Builder teamSyncBackendConfiguration(TeamSyncBackendDTO teamSyncBackendConfiguration) {
      if (teamSyncBackendConfiguration == null) {
        throw new NullPointerException("Null teamSyncBackendConfiguration");
      }
      this.teamSyncBackendConfiguration = teamSyncBackendConfiguration;
      return this;
    }
    @Override
    public TeamSyncTestBackendRequest build() {
      // For example, a builder given only the auth-service configuration throws
      // IllegalStateException with "Missing required properties: teamSyncBackendConfiguration".
      if (this.authServiceBackendConfiguration == null
          || this.teamSyncBackendConfiguration == null) {
        StringBuilder missing = new StringBuilder();
        if (this.authServiceBackendConfiguration == null) {
          missing.append(" authServiceBackendConfiguration");
        }
        if (this.teamSyncBackendConfiguration == null) {
          missing.append(" teamSyncBackendConfiguration");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TeamSyncTestBackendRequest(
          this.authServiceBackendId,
          this.authServiceBackendConfiguration,
          this.teamSyncBackendConfiguration);
    }
  }

}
