/*
 * Immutable implementation of UserResponse.UserProfile with optional first, last and display
 * names. Each builder field starts as Optional.empty(), and the setters turn null into empty.
 * build never throws, so any subset of the names may be present. equals and hashCode compare all
 * three Optionals.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_UserResponse_UserProfile extends UserResponse.UserProfile {
  private final Optional<String> firstName;
  private final Optional<String> lastName;
  /**
   * displayName is held on its own; nothing here derives it from firstName and lastName.
   */
  private final Optional<String> displayName;

  private AutoValue_UserResponse_UserProfile(
      Optional<String> firstName, 
      Optional<String> lastName, 
      Optional<String> displayName) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.displayName = displayName;
  }

  @JsonProperty("firstName")
  @Override public Optional<String> firstName() {
    return firstName;
  }

  @JsonProperty("lastName")
  @Override public Optional<String> lastName() {
    return lastName;
  }

  @JsonProperty("displayName")
  @Override public Optional<String> displayName() {
    return displayName;
  }

  @Override
  public String toString() {
    return "UserProfile{"
        + "firstName=" + firstName
        + ", lastName=" + lastName
        + ", displayName=" + displayName
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UserResponse.UserProfile) {
      UserResponse.UserProfile that = (UserResponse.UserProfile) o;
      // An empty Optional equals only another empty one, so a profile with a name set differs from
      // one without it, even when the other fields match.
      return this.firstName.equals(that.firstName())
          && this.lastName.equals(that.lastName())
          && this.displayName.equals(that.displayName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With all three fields empty, each XOR adds 0, so the result is 1000003 cubed wrapped to int,
    // which is 583896283.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= firstName.hashCode();
    h$ *= 1000003;
    h$ ^= lastName.hashCode();
    h$ *= 1000003;
    h$ ^= displayName.hashCode();
    return h$;
  }

  static final class Builder extends UserResponse.UserProfile.Builder {
    private Optional<String> firstName = Optional.empty();
    private Optional<String> lastName = Optional.empty();
    private Optional<String> displayName = Optional.empty();
    /**
     * Passing null resets an earlier value back to empty.
     */
    @Override
    public UserResponse.UserProfile.Builder firstName(@javax.annotation.Nullable String firstName) {
      this.firstName = Optional.ofNullable(firstName);
      return this;
    }
    @Override
    public UserResponse.UserProfile.Builder lastName(@javax.annotation.Nullable String lastName) {
      this.lastName = Optional.ofNullable(lastName);
      return this;
    }
    @Override
    public UserResponse.UserProfile.Builder displayName(@javax.annotation.Nullable String displayName) {
      this.displayName = Optional.ofNullable(displayName);
      return this;
    }
    @Override
    public UserResponse.UserProfile build() {
      return new AutoValue_UserResponse_UserProfile(
          this.firstName,
          this.lastName,
          this.displayName);
    }
  }

}
