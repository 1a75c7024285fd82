/*
 * Immutable JSON response carrying a set of team entries under "teams"; the constructor is
 * package-visible and rejects null itself, since no builder stands in front of it.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;
import org.zennoren.plugins.securityapp.common.model.SimpleTeamDto;
import jakarta.annotation.Nullable;

final class AutoValue_TeamsResponse extends TeamsResponse {

  private final Set<SimpleTeamDto> teams;

  AutoValue_TeamsResponse(
      Set<SimpleTeamDto> teams) {
    if (teams == null) {
      throw new NullPointerException("Null teams");
    }
    this.teams = teams;
  }

  @JsonProperty(value = "teams")
  @Override
  public Set<SimpleTeamDto> teams() {
    return teams;
  }

  @Override
  public String toString() {
    return "TeamsResponse{"
        + "teams=" + teams
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TeamsResponse) {
      TeamsResponse that = (TeamsResponse) o;
      // Equality follows Set.equals, so two responses with the same teams in any order are equal.
      return this.teams.equals(that.teams());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // An empty set hashes to 0, so its response hashes to 1000003.
    h$ ^= teams.hashCode();
    return h$;
  }

}
