/*
 * Immutable implementation of CreateUserRequest that holds a user profile, credentials and a set
 * of group ids, and serves as the JSON body of the create call. Its builder rejects null in each
 * setter and requires all three properties before build. Equality and hashing cover all three
 * fields.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.jspecify.annotations.Nullable;

final class AutoValue_CreateUserRequest extends CreateUserRequest {
  private final CreateUserRequest.UserProfile profile;
  private final CreateUserRequest.Credentials credentials;
  /**
   * Holds the reference given to the builder, with no copy made here, so changes made to that set
   * through other references show through groupIds().
   */
  private final Set<String> groupIds;

  private AutoValue_CreateUserRequest(
      CreateUserRequest.UserProfile profile, 
      CreateUserRequest.Credentials credentials, 
      Set<String> groupIds) {
    this.profile = profile;
    this.credentials = credentials;
    this.groupIds = groupIds;
  }

  @JsonProperty("profile")
  @Override public CreateUserRequest.UserProfile profile() {
    return profile;
  }

  @JsonProperty("credentials")
  @Override public CreateUserRequest.Credentials credentials() {
    return credentials;
  }

  /**
   * An empty set is accepted and Jackson writes it as an empty array; only null is rejected, in
   * the builder.
   */
  @JsonProperty("groupIds")
  @Override public Set<String> groupIds() {
    return groupIds;
  }

  @Override
  public String toString() {
    return "CreateUserRequest{"
        + "profile=" + profile
        + ", credentials=" + credentials
        + ", groupIds=" + groupIds
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CreateUserRequest) {
      CreateUserRequest that = (CreateUserRequest) o;
      // Set equality compares members regardless of order or Set implementation, so two requests
      // with the same ids held in different Set types are equal.
      return this.profile.equals(that.profile())
          && this.credentials.equals(that.credentials())
          && this.groupIds.equals(that.groupIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the three field hashes in order. Set.hashCode is the sum of the members' hashes, so
    // the order of the ids never changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= profile.hashCode();
    h$ *= 1000003;
    h$ ^= credentials.hashCode();
    h$ *= 1000003;
    h$ ^= groupIds.hashCode();
    return h$;
  }

  static final class Builder extends CreateUserRequest.Builder {
    private CreateUserRequest.@Nullable UserProfile profile;
    private CreateUserRequest.@Nullable Credentials credentials;
    private @Nullable Set<String> groupIds;
    @Override
    public CreateUserRequest.Builder profile(CreateUserRequest.UserProfile profile) {
      if (profile == null) {
        throw new NullPointerException("Null profile");
      }
      this.profile = profile;
      return this;
    }
    @Override
    public CreateUserRequest.Builder credentials(CreateUserRequest.Credentials credentials) {
      if (credentials == null) {
        throw new NullPointerException("Null credentials");
      }
      this.credentials = credentials;
      return this;
    }
    @Override
    public CreateUserRequest.Builder groupIds(Set<String> groupIds) {
      if (groupIds == null) {
        throw new NullPointerException("Null groupIds");
      }
      this.groupIds = groupIds;
      return this;
    }
    @Override
    public CreateUserRequest build() {
      // Missing names appear in field order. With only profile set, the message is "Missing
      // required properties: credentials groupIds".
      if (this.profile == null
          || this.credentials == null
          || this.groupIds == null) {
        StringBuilder missing = new StringBuilder();
        if (this.profile == null) {
          missing.append(" profile");
        }
        if (this.credentials == null) {
          missing.append(" credentials");
        }
        if (this.groupIds == null) {
          missing.append(" groupIds");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CreateUserRequest(
          this.profile,
          this.credentials,
          this.groupIds);
    }
  }

}
