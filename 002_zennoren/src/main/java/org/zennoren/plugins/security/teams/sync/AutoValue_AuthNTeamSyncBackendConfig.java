/*
 * Immutable value class behind AuthNTeamSyncBackendConfig. It holds the backend type and the
 * optional groups claim, compares by value, and provides a builder that enforces the required
 * type.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_AuthNTeamSyncBackendConfig extends AuthNTeamSyncBackendConfig {

  private final String type;

  private final Optional<String> groupsClaim;

  private AutoValue_AuthNTeamSyncBackendConfig(
      String type,
      Optional<String> groupsClaim) {
    this.type = type;
    this.groupsClaim = groupsClaim;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("groups_claim")
  @Override
  public Optional<String> groupsClaim() {
    return groupsClaim;
  }

  @Override
  public String toString() {
    return "AuthNTeamSyncBackendConfig{"
        + "type=" + type + ", "
        + "groupsClaim=" + groupsClaim
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AuthNTeamSyncBackendConfig, not only this class, and compares through its
    // accessors.
    if (o instanceof AuthNTeamSyncBackendConfig) {
      AuthNTeamSyncBackendConfig that = (AuthNTeamSyncBackendConfig) o;
      return this.type.equals(that.type())
          && this.groupsClaim.equals(that.groupsClaim());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by the constant 1000003 and XORs in each field's hash: first h = 1*1000003 ^
    // type.hashCode(), then h = h*1000003 ^ groupsClaim.hashCode(). Objects with equal fields
    // therefore always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= groupsClaim.hashCode();
    return h$;
  }

  @Override
  public AuthNTeamSyncBackendConfig.Builder toBuilder() {
    return new AutoValue_AuthNTeamSyncBackendConfig.Builder(this);
  }

  static final class Builder extends AuthNTeamSyncBackendConfig.Builder {
    private @Nullable String type;
    /**
     * Starts empty, so a builder whose groupsClaim setter is never called still builds a config
     * without a claim.
     */
    private Optional<String> groupsClaim = Optional.empty();
    Builder() {
    }
    Builder(AuthNTeamSyncBackendConfig source) {
      this.type = source.type();
      this.groupsClaim = source.groupsClaim();
    }
    @Override
    public AuthNTeamSyncBackendConfig.Builder type(String type) {
      // A null type fails right away at this setter, while a type that is never set fails later in
      // build().
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public AuthNTeamSyncBackendConfig.Builder groupsClaim(@javax.annotation.Nullable String groupsClaim) {
      // A null claim becomes Optional.empty(), so JSON null and an absent key produce the same
      // config.
      this.groupsClaim = Optional.ofNullable(groupsClaim);
      return this;
    }
    @Override
    public AuthNTeamSyncBackendConfig build() {
      if (this.type == null) {
        String missing = " type";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AuthNTeamSyncBackendConfig(
          this.type,
          this.groupsClaim);
    }
  }

}
