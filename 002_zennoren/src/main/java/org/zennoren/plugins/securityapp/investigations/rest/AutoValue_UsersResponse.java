/*
 * Immutable JSON response carrying a set of user entries under "users"; with no builder, the
 * package-visible constructor does its own null check, so a response never holds a null set.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import jakarta.annotation.Nullable;

final class AutoValue_UsersResponse extends UsersResponse {

  private final Set<SimpleUserDto> users;

  AutoValue_UsersResponse(
      Set<SimpleUserDto> users) {
    // Passing null fails here with "Null users" rather than later in equals or hashCode.
    if (users == null) {
      throw new NullPointerException("Null users");
    }
    this.users = users;
  }

  @JsonProperty(value = "users")
  @Override
  public Set<SimpleUserDto> users() {
    return users;
  }

  @Override
  public String toString() {
    return "UsersResponse{"
        + "users=" + users
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UsersResponse) {
      UsersResponse that = (UsersResponse) o;
      return this.users.equals(that.users());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // An empty set hashes to 0, giving 1000003.
    h$ ^= users.hashCode();
    return h$;
  }

}
