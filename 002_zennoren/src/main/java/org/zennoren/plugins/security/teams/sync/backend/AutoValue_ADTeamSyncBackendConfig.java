/*
 * Immutable value holding the AD team-sync group search settings: type, search base, search
 * pattern and team name attribute, exposed to Jackson under snake_case property names. The
 * constructor is private, so instances come from the nested Builder, whose setters reject null and
 * whose build refuses to run until all four fields are set; equals, hashCode and toString
 * therefore use the fields without null checks. toBuilder copies the current values into a fresh
 * builder for making modified copies.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ADTeamSyncBackendConfig extends ADTeamSyncBackendConfig {

  private final String type;

  private final String groupSearchBase;

  private final String groupSearchPattern;

  private final String teamNameAttribute;

  private AutoValue_ADTeamSyncBackendConfig(
      String type,
      String groupSearchBase,
      String groupSearchPattern,
      String teamNameAttribute) {
    this.type = type;
    this.groupSearchBase = groupSearchBase;
    this.groupSearchPattern = groupSearchPattern;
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

  @JsonProperty("team_name_attribute")
  @Override
  public String teamNameAttribute() {
    return teamNameAttribute;
  }

  @Override
  public String toString() {
    return "ADTeamSyncBackendConfig{"
        + "type=" + type + ", "
        + "groupSearchBase=" + groupSearchBase + ", "
        + "groupSearchPattern=" + groupSearchPattern + ", "
        + "teamNameAttribute=" + teamNameAttribute
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares with any ADTeamSyncBackendConfig through its accessors, so an instance of another
    // subclass holding the same four values counts as equal.
    if (o instanceof ADTeamSyncBackendConfig) {
      ADTeamSyncBackendConfig that = (ADTeamSyncBackendConfig) o;
      return this.type.equals(that.type())
          && this.groupSearchBase.equals(that.groupSearchBase())
          && this.groupSearchPattern.equals(that.groupSearchPattern())
          && this.teamNameAttribute.equals(that.teamNameAttribute());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by the same constant and XORs in the next field's
    // hash, so the result depends on field order and covers exactly the fields equals compares.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= groupSearchBase.hashCode();
    h$ *= 1000003;
    h$ ^= groupSearchPattern.hashCode();
    h$ *= 1000003;
    h$ ^= teamNameAttribute.hashCode();
    return h$;
  }

  @Override
  public ADTeamSyncBackendConfig.Builder toBuilder() {
    return new AutoValue_ADTeamSyncBackendConfig.Builder(this);
  }

  static final class Builder extends ADTeamSyncBackendConfig.Builder {
    private String type;
    private String groupSearchBase;
    private String groupSearchPattern;
    private String teamNameAttribute;
    Builder() {
    }
    /**
     * Used by toBuilder to start from an existing config; the no-argument constructor above starts
     * with every field unset.
     */
    private Builder(ADTeamSyncBackendConfig source) {
      this.type = source.type();
      this.groupSearchBase = source.groupSearchBase();
      this.groupSearchPattern = source.groupSearchPattern();
      this.teamNameAttribute = source.teamNameAttribute();
    }
    @Override
    public ADTeamSyncBackendConfig.Builder type(String type) {
      // Null is rejected at once, so a field can only be null in build if its setter was never
      // called.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ADTeamSyncBackendConfig.Builder groupSearchBase(String groupSearchBase) {
      if (groupSearchBase == null) {
        throw new NullPointerException("Null groupSearchBase");
      }
      this.groupSearchBase = groupSearchBase;
      return this;
    }
    @Override
    public ADTeamSyncBackendConfig.Builder groupSearchPattern(String groupSearchPattern) {
      if (groupSearchPattern == null) {
        throw new NullPointerException("Null groupSearchPattern");
      }
      this.groupSearchPattern = groupSearchPattern;
      return this;
    }
    @Override
    public ADTeamSyncBackendConfig.Builder teamNameAttribute(String teamNameAttribute) {
      if (teamNameAttribute == null) {
        throw new NullPointerException("Null teamNameAttribute");
      }
      this.teamNameAttribute = teamNameAttribute;
      return this;
    }
    @Override
    public ADTeamSyncBackendConfig build() {
      // Gathers every unset property before failing; if type and teamNameAttribute were never set
      // the message ends with " type teamNameAttribute".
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
      if (this.teamNameAttribute == null) {
        missing += " teamNameAttribute";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ADTeamSyncBackendConfig(
          this.type,
          this.groupSearchBase,
          this.groupSearchPattern,
          this.teamNameAttribute);
    }
  }

}
