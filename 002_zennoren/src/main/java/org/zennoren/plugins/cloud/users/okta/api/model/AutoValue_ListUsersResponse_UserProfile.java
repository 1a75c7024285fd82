/*
 * Immutable implementation of ListUsersResponse.UserProfile with a single required login string
 * and equals and hashCode based on that value. Its builder rejects a null login and refuses to
 * build while login is unset.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_ListUsersResponse_UserProfile extends ListUsersResponse.UserProfile {
  private final String login;

  private AutoValue_ListUsersResponse_UserProfile(
      String login) {
    this.login = login;
  }

  @JsonProperty("login")
  @Override public String login() {
    return login;
  }

  @Override
  public String toString() {
    return "UserProfile{"
        + "login=" + login
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ListUsersResponse.UserProfile) {
      ListUsersResponse.UserProfile that = (ListUsersResponse.UserProfile) o;
      // String equality is case-sensitive, so logins that differ only in case are unequal.
      return this.login.equals(that.login());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Traced for login "a", whose hash is 97: 1 * 1000003 = 1000003, then 1000003 ^ 97 = 999970.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= login.hashCode();
    return h$;
  }

  static final class Builder extends ListUsersResponse.UserProfile.Builder {
    private @Nullable String login;
    @Override
    public ListUsersResponse.UserProfile.Builder login(String login) {
      if (login == null) {
        throw new NullPointerException("Null login");
      }
      this.login = login;
      return this;
    }
    @Override
    public ListUsersResponse.UserProfile build() {
      // With only one property, the message is always "Missing required properties: login".
      if (this.login == null) {
        String missing = " login";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ListUsersResponse_UserProfile(
          this.login);
    }
  }

}
