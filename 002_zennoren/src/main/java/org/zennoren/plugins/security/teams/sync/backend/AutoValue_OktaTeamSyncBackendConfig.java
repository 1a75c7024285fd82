/*
 * Implements OktaTeamSyncBackendConfig as an immutable value with two required fields: the type
 * name and the encrypted API token. The Builder rejects null in each setter, and build reports
 * every unset field in one message. equals and hashCode use both fields, so two configs with the
 * same type and token are equal. toBuilder copies both fields into a new Builder for changes.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.security.encryption.EncryptedValue;

final class AutoValue_OktaTeamSyncBackendConfig extends OktaTeamSyncBackendConfig {

  private final String type;

  private final EncryptedValue oktaApiToken;

  private AutoValue_OktaTeamSyncBackendConfig(
      String type,
      EncryptedValue oktaApiToken) {
    this.type = type;
    this.oktaApiToken = oktaApiToken;
  }

  /**
   * The JSON name "type" is the property that TeamSyncBackendConfig uses to choose the concrete
   * class when reading.
   */
  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("okta_api_token")
  @Override
  public EncryptedValue oktaApiToken() {
    return oktaApiToken;
  }

  @Override
  public String toString() {
    return "OktaTeamSyncBackendConfig{"
        + "type=" + type + ", "
        + "oktaApiToken=" + oktaApiToken
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any OktaTeamSyncBackendConfig, not only this class, and compares through its
    // accessors.
    if (o instanceof OktaTeamSyncBackendConfig) {
      OktaTeamSyncBackendConfig that = (OktaTeamSyncBackendConfig) o;
      return this.type.equals(that.type())
          && this.oktaApiToken.equals(that.oktaApiToken());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the two field hashes in order, multiplying by a fixed constant before each XOR, so
    // equal configs always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= oktaApiToken.hashCode();
    return h$;
  }

  @Override
  public OktaTeamSyncBackendConfig.Builder toBuilder() {
    return new AutoValue_OktaTeamSyncBackendConfig.Builder(this);
  }

  static final class Builder extends OktaTeamSyncBackendConfig.Builder {
    private String type;
    private EncryptedValue oktaApiToken;
    Builder() {
    }
    private Builder(OktaTeamSyncBackendConfig source) {
      this.type = source.type();
      this.oktaApiToken = source.oktaApiToken();
    }
    @Override
    public OktaTeamSyncBackendConfig.Builder type(String type) {
      // A null type fails here at once with a named NullPointerException, not later at build.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public OktaTeamSyncBackendConfig.Builder oktaApiToken(EncryptedValue oktaApiToken) {
      if (oktaApiToken == null) {
        throw new NullPointerException("Null oktaApiToken");
      }
      this.oktaApiToken = oktaApiToken;
      return this;
    }
    @Override
    public OktaTeamSyncBackendConfig build() {
      // Collects the names of unset fields. With neither set, the message is "Missing required
      // properties: type oktaApiToken".
      String missing = "";
      if (this.type == null) {
        missing += " type";
      }
      if (this.oktaApiToken == null) {
        missing += " oktaApiToken";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_OktaTeamSyncBackendConfig(
          this.type,
          this.oktaApiToken);
    }
  }

}
