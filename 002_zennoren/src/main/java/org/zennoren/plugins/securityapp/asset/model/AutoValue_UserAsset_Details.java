/*
 * Immutable UserAsset.Details: a required type plus optional usernames, user ids and email address
 * lists, a first name and a last name, each written to JSON under a snake_case name. The nested
 * Builder demands only the type; the other properties may be null. equals, hashCode and toString
 * account for those nulls. toBuilder seeds a Builder from an existing instance to produce a
 * changed copy.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

@SuppressWarnings("Nullness")
final class AutoValue_UserAsset_Details extends UserAsset.Details {

  private final String type;

  /**
   * This and the four fields below are optional: null means the property was not set or was set to
   * null.
   */
  @Nullable
  private final List<String> usernames;

  @Nullable
  private final List<String> userIds;

  @Nullable
  private final List<String> emailAddresses;

  @Nullable
  private final String firstName;

  @Nullable
  private final String lastName;

  /**
   * Private: only Builder.build() calls it, after confirming that type is set.
   */
  private AutoValue_UserAsset_Details(
      String type,
      @Nullable List<String> usernames,
      @Nullable List<String> userIds,
      @Nullable List<String> emailAddresses,
      @Nullable String firstName,
      @Nullable String lastName) {
    this.type = type;
    this.usernames = usernames;
    this.userIds = userIds;
    this.emailAddresses = emailAddresses;
    this.firstName = firstName;
    this.lastName = lastName;
  }

  @JsonProperty(value = "type") @Override public String type() { return type; }

  @JsonProperty(value = "usernames") @Override public @Nullable List<String> usernames() { return usernames; }

  @JsonProperty(value = "user_ids") @Override public @Nullable List<String> userIds() { return userIds; }

  @JsonProperty(value = "email_addresses") @Override public @Nullable List<String> emailAddresses() { return emailAddresses; }

  @JsonProperty(value = "first_name") @Override public @Nullable String firstName() { return firstName; }

  @JsonProperty(value = "last_name") @Override public @Nullable String lastName() { return lastName; }

  @Override
  public String toString() {
    return "Details{"
        + "type=" + type + ", "
        + "usernames=" + usernames + ", "
        + "userIds=" + userIds + ", "
        + "emailAddresses=" + emailAddresses + ", "
        + "firstName=" + firstName + ", "
        + "lastName=" + lastName
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UserAsset.Details) {
      UserAsset.Details that = (UserAsset.Details) o;
      // type is never null, so it is compared directly. Each optional field matches when both
      // sides are null or both values are equal, so null and an empty list differ. Reading the
      // other side through accessors lets any UserAsset.Details implementation compare equal.
      return this.type.equals(that.type())
           && (this.usernames == null ? that.usernames() == null : this.usernames.equals(that.usernames()))
           && (this.userIds == null ? that.userIds() == null : this.userIds.equals(that.userIds()))
           && (this.emailAddresses == null ? that.emailAddresses() == null : this.emailAddresses.equals(that.emailAddresses()))
           && (this.firstName == null ? that.firstName() == null : this.firstName.equals(that.firstName()))
           && (this.lastName == null ? that.lastName() == null : this.lastName.equals(that.lastName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Six rounds of multiply-by-1000003 then XOR; a null field XORs 0, so two details with the
    // same type and all optional fields null hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (usernames == null) ? 0 : usernames.hashCode();
    h$ *= 1000003;
    h$ ^= (userIds == null) ? 0 : userIds.hashCode();
    h$ *= 1000003;
    h$ ^= (emailAddresses == null) ? 0 : emailAddresses.hashCode();
    h$ *= 1000003;
    h$ ^= (firstName == null) ? 0 : firstName.hashCode();
    h$ *= 1000003;
    h$ ^= (lastName == null) ? 0 : lastName.hashCode();
    return h$;
  }

  @Override
  public UserAsset.Details.Builder toBuilder() {
    // Builder preset with all six of this object's values; building it unchanged yields an equal
    // object.
    return new AutoValue_UserAsset_Details.Builder(this);
  }

  static final class Builder extends UserAsset.Details.Builder {
    private @org.jspecify.annotations.Nullable String type;
    /**
     * Optional fields start null and stay so unless set; build() does not check them.
     */
    private List<String> usernames;
    private List<String> userIds;
    private List<String> emailAddresses;
    private String firstName;
    private String lastName;
    Builder() {
    }
    /**
     * Copies the source's values as they are, nulls included. The list references are shared, not
     * copied here.
     */
    Builder(UserAsset.Details source) {
      this.type = source.type();
      this.usernames = source.usernames();
      this.userIds = source.userIds();
      this.emailAddresses = source.emailAddresses();
      this.firstName = source.firstName();
      this.lastName = source.lastName();
    }
    @Override
    public UserAsset.Details.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    /**
     * Accepts null, unlike type(); passing null clears the property in the next build.
     */
    @Override
    public UserAsset.Details.Builder usernames(List<String> usernames) {
      this.usernames = usernames;
      return this;
    }
    @Override
    public UserAsset.Details.Builder userIds(List<String> userIds) {
      this.userIds = userIds;
      return this;
    }
    @Override
    public UserAsset.Details.Builder emailAddresses(List<String> emailAddresses) {
      this.emailAddresses = emailAddresses;
      return this;
    }
    @Override
    public UserAsset.Details.Builder firstName(String firstName) {
      this.firstName = firstName;
      return this;
    }
    @Override
    public UserAsset.Details.Builder lastName(String lastName) {
      this.lastName = lastName;
      return this;
    }
    @Override
    public UserAsset.Details build() {
      // The type is the one required property. Omitting it fails with "Missing required
      // properties: type", even when every other field is set.
      if (type == null) {
        String missing = " type";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UserAsset_Details(
          this.type,
          this.usernames,
          this.userIds,
          this.emailAddresses,
          this.firstName,
          this.lastName);
    }
  }

}
