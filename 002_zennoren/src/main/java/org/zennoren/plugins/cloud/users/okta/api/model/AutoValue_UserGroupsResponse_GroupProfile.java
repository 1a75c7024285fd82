/*
 * Immutable implementation of UserGroupsResponse.GroupProfile with an optional name and
 * description. Its builder starts both fields as Optional.empty() and turns a null argument into
 * empty instead of throwing. build has no checks, so a profile with neither field is valid.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_UserGroupsResponse_GroupProfile extends UserGroupsResponse.GroupProfile {
  private final Optional<String> name;
  private final Optional<String> description;

  private AutoValue_UserGroupsResponse_GroupProfile(
      Optional<String> name, 
      Optional<String> description) {
    this.name = name;
    this.description = description;
  }

  @JsonProperty("name")
  @Override public Optional<String> name() {
    return name;
  }

  @JsonProperty("description")
  @Override public Optional<String> description() {
    return description;
  }

  @Override
  public String toString() {
    return "GroupProfile{"
        + "name=" + name
        + ", description=" + description
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UserGroupsResponse.GroupProfile) {
      UserGroupsResponse.GroupProfile that = (UserGroupsResponse.GroupProfile) o;
      // Optional.equals compares the contained values, and two empties are equal, so two profiles
      // built with no setter calls are equal.
      return this.name.equals(that.name())
          && this.description.equals(that.description());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Optional.empty().hashCode() is 0, so with both fields empty the result is 1000003 * 1000003
    // wrapped to int, which is -721379959.
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    return h$;
  }

  static final class Builder extends UserGroupsResponse.GroupProfile.Builder {
    private Optional<String> name = Optional.empty();
    private Optional<String> description = Optional.empty();
    @Override
    public UserGroupsResponse.GroupProfile.Builder name(@javax.annotation.Nullable String name) {
      // A null name becomes Optional.empty(). Calling again replaces the earlier value, so the
      // last call wins.
      this.name = Optional.ofNullable(name);
      return this;
    }
    @Override
    public UserGroupsResponse.GroupProfile.Builder description(@javax.annotation.Nullable String description) {
      this.description = Optional.ofNullable(description);
      return this;
    }
    @Override
    public UserGroupsResponse.GroupProfile build() {
      return new AutoValue_UserGroupsResponse_GroupProfile(
          this.name,
          this.description);
    }
  }

}
