/*
 * Immutable value holding the LDAP team-sync group search settings: type, search base, search
 * pattern, the attribute giving a team's unique id and the attribute giving its name, exposed to
 * Jackson under snake_case property names. The private constructor leaves the nested Builder as
 * the way to create instances; its setters throw NullPointerException on null and build throws
 * IllegalStateException naming every property still unset. Because all five fields are thus
 * non-null, equals, hashCode and toString dereference them directly. toBuilder seeds a new builder
 * with the current values so a copy can differ in a few fields.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_LDAPTeamSyncBackendConfig extends LDAPTeamSyncBackendConfig {

  private final String type;

  private final String groupSearchBase;

  private final String groupSearchPattern;

  /**
   * Name of the directory attribute read as a group's unique id, which the AD variant of this
   * config does not carry.
   */
  private final String teamUniqueIdAttribute;

  private final String teamNameAttribute;

  private AutoValue_LDAPTeamSyncBackendConfig(
      String type,
      String groupSearchBase,
      String groupSearchPattern,
      String teamUniqueIdAttribute,
      String teamNameAttribute) {
    this.type = type;
    this.groupSearchBase = groupSearchBase;
    this.groupSearchPattern = groupSearchPattern;
    this.teamUniqueIdAttribute = teamUniqueIdAttribute;
    this.teamNameAttribute = teamNameAttribute;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("group_search_base")
  @Override
  public String groupSearchBase() {
    return groupSearchBase;
  }

  @JsonProperty("group_search_pattern")
  @Override
  public String groupSearchPattern() {
    return groupSearchPattern;
  }

  @JsonProperty("team_unique_id_attribute")
  @Override
  public String teamUniqueIdAttribute() {
    return teamUniqueIdAttribute;
  }

  @JsonProperty("team_name_attribute")
  @Override
  public String teamNameAttribute() {
    return teamNameAttribute;
  }

  @Override
  public String toString() {
    return "LDAPTeamSyncBackendConfig{"
        + "type=" + type + ", "
        + "groupSearchBase=" + groupSearchBase + ", "
        + "groupSearchPattern=" + groupSearchPattern + ", "
        + "teamUniqueIdAttribute=" + teamUniqueIdAttribute + ", "
        + "teamNameAttribute=" + teamNameAttribute
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LDAPTeamSyncBackendConfig and reads the other side through accessors, so a
    // different subclass with equal values compares equal; all five fields must match.
    if (o instanceof LDAPTeamSyncBackendConfig) {
      LDAPTeamSyncBackendConfig that = (LDAPTeamSyncBackendConfig) o;
      return this.type.equals(that.type())
          && this.groupSearchBase.equals(that.groupSearchBase())
          && this.groupSearchPattern.equals(that.groupSearchPattern())
          && this.teamUniqueIdAttribute.equals(that.teamUniqueIdAttribute())
          && this.teamNameAttribute.equals(that.teamNameAttribute());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by the same constant before XORing each field's hash in turn, so swapping two
    // field values generally changes the result while equal configs always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= groupSearchBase.hashCode();
    h$ *= 1000003;
    h$ ^= groupSearchPattern.hashCode();
    h$ *= 1000003;
    h$ ^= teamUniqueIdAttribute.hashCode();
    h$ *= 1000003;
    h$ ^= teamNameAttribute.hashCode();
    return h$;
  }

  @Override
  public LDAPTeamSyncBackendConfig.Builder toBuilder() {
    return new AutoValue_LDAPTeamSyncBackendConfig.Builder(this);
  }

  static final class Builder extends LDAPTeamSyncBackendConfig.Builder {
    private String type;
    private String groupSearchBase;
    private String groupSearchPattern;
    private String teamUniqueIdAttribute;
    private String teamNameAttribute;
    Builder() {
    }
    /**
     * Copies all five values from an existing config for toBuilder; the no-argument constructor
     * instead leaves every field null until its setter runs.
     */
    private Builder(LDAPTeamSyncBackendConfig source) {
      this.type = source.type();
      this.groupSearchBase = source.groupSearchBase();
      this.groupSearchPattern = source.groupSearchPattern();
      this.teamUniqueIdAttribute = source.teamUniqueIdAttribute();
      this.teamNameAttribute = source.teamNameAttribute();
    }
    @Override
    public LDAPTeamSyncBackendConfig.Builder type(String type) {
      // Rejecting null here means build's checks only catch setters never called, not ones called
      // with null.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public LDAPTeamSyncBackendConfig.Builder groupSearchBase(String groupSearchBase) {
      if (groupSearchBase == null) {
        throw new NullPointerException("Null groupSearchBase");
      }
      this.groupSearchBase = groupSearchBase;
      return this;
    }
    @Override
    public LDAPTeamSyncBackendConfig.Builder groupSearchPattern(String groupSearchPattern) {
      if (groupSearchPattern == null) {
        throw new NullPointerException("Null groupSearchPattern");
      }
      this.groupSearchPattern = groupSearchPattern;
      return this;
    }
    @Override
    public LDAPTeamSyncBackendConfig.Builder teamUniqueIdAttribute(String teamUniqueIdAttribute) {
      if (teamUniqueIdAttribute == null) {
        throw new NullPointerException("Null teamUniqueIdAttribute");
      }
      this.teamUniqueIdAttribute = teamUniqueIdAttribute;
      return this;
    }
    @Override
    public LDAPTeamSyncBackendConfig.Builder teamNameAttribute(String teamNameAttribute) {
      if (teamNameAttribute == null) {
        throw new NullPointerException("Null teamNameAttribute");
      }
      this.teamNameAttribute = teamNameAttribute;
      return this;
    }
    @Override
    public LDAPTeamSyncBackendConfig build() {
      // Appends each unset property's name with a leading space so one exception reports them all;
      // with only teamUniqueIdAttribute unset the message reads "Missing required properties:
      // teamUniqueIdAttribute".
      String missing = "";
      if (this.type == null) {
        missing += " type";
      }
      if (this.groupSearchBase == null) {
        missing += " groupSearchBase";
      }
      if (this.groupSearchPattern == null) {
        missing += " groupSearchPattern";
      }
      if (this.teamUniqueIdAttribute == null) {
        missing += " teamUniqueIdAttribute";
      }
      if (this.teamNameAttribute == null) {
        missing += " teamNameAttribute";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LDAPTeamSyncBackendConfig(
          this.type,
          this.groupSearchBase,
          this.groupSearchPattern,
          this.teamUniqueIdAttribute,
          this.teamNameAttribute);
    }
  }

}
