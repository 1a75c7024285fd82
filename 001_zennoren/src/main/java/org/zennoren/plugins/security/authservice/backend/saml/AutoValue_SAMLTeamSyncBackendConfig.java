/*
 * Holds an immutable SAML team-sync configuration made of a type string, an optional group
 * attribute name and a set of allowed groups, and exposes them to Jackson under the keys type,
 * group_attribute_name and allowed_groups. Instances come only from the nested Builder. Its
 * setters collect values, build checks that type and allowedGroups were set and then calls the
 * private constructor, and toBuilder seeds a new Builder from an existing instance. equals and
 * hashCode use the same three fields, so equal configs hash alike.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

final class AutoValue_SAMLTeamSyncBackendConfig extends SAMLTeamSyncBackendConfig {

  private final String type;

  private final Optional<String> groupAttributeName;

  private final Set<String> allowedGroups;

  private AutoValue_SAMLTeamSyncBackendConfig(
      String type,
      Optional<String> groupAttributeName,
      Set<String> allowedGroups) {
    this.type = type;
    this.groupAttributeName = groupAttributeName;
    this.allowedGroups = allowedGroups;
  }

  @Override
  @JsonProperty("type")
  public String type() {
    return type;
  }

  @Override
  @JsonProperty("group_attribute_name")
  public Optional<String> groupAttributeName() {
    return groupAttributeName;
  }

  @Override
  @JsonProperty("allowed_groups")
  public Set<String> allowedGroups() {
    return allowedGroups;
  }

  @Override
  public String toString() {
    return "SAMLTeamSyncBackendConfig{"
        + "type=" + type + ", "
        + "groupAttributeName=" + groupAttributeName + ", "
        + "allowedGroups=" + allowedGroups
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SAMLTeamSyncBackendConfig, not just this class, and compares through its
    // accessors, so two instances with equal type, group attribute name and allowed groups are
    // equal.
    if (o instanceof SAMLTeamSyncBackendConfig) {
      SAMLTeamSyncBackendConfig that = (SAMLTeamSyncBackendConfig) o;
      return this.type.equals(that.type())
          && this.groupAttributeName.equals(that.groupAttributeName())
          && this.allowedGroups.equals(that.allowedGroups());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the three field hashes in the same order that equals compares them, so objects that
    // equals treats as the same always get the same hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= groupAttributeName.hashCode();
    h$ *= 1000003;
    h$ ^= allowedGroups.hashCode();
    return h$;
  }

  @Override
  public SAMLTeamSyncBackendConfig.Builder toBuilder() {
    return new AutoValue_SAMLTeamSyncBackendConfig.Builder(this);
  }

  static final class Builder extends SAMLTeamSyncBackendConfig.Builder {
    private String type;
    /**
     * Starts as empty, which makes groupAttributeName the one property that build does not
     * require.
     */
    private Optional<String> groupAttributeName = Optional.empty();
    private Set<String> allowedGroups;
    Builder() {
    }
    Builder(SAMLTeamSyncBackendConfig source) {
      this.type = source.type();
      this.groupAttributeName = source.groupAttributeName();
      this.allowedGroups = source.allowedGroups();
    }
    @Override
    public SAMLTeamSyncBackendConfig.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public SAMLTeamSyncBackendConfig.Builder groupAttributeName(@Nullable String groupAttributeName) {
      // A null name becomes Optional.empty() instead of an error, unlike the other two setters,
      // which throw NullPointerException.
      this.groupAttributeName = Optional.ofNullable(groupAttributeName);
      return this;
    }
    @Override
    public SAMLTeamSyncBackendConfig.Builder allowedGroups(Set<String> allowedGroups) {
      if (allowedGroups == null) {
        throw new NullPointerException("Null allowedGroups");
      }
      this.allowedGroups = allowedGroups;
      return this;
    }
    @Override
    public SAMLTeamSyncBackendConfig build() {
      // type and allowedGroups are required. Building without them throws IllegalStateException.
      String missing = "";
      if (this.type == null) {
        missing += " type";
      }
      if (this.allowedGroups == null) {
        missing += " allowedGroups";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SAMLTeamSyncBackendConfig(
          this.type,
          this.groupAttributeName,
          this.allowedGroups);
    }
  }

}
