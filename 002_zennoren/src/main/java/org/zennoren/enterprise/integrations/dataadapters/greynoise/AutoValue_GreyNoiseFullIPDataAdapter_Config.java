/*
 * Holds the GreyNoise adapter configuration, its type name and encrypted API token, as an
 * immutable value. Neither may be null: the builder setters throw NullPointerException on null,
 * and build fails while either is unset. The JsonProperty names on the accessors and builder
 * setters let Jackson write and rebuild the same type and api_token fields.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.security.encryption.EncryptedValue;

final class AutoValue_GreyNoiseFullIPDataAdapter_Config extends GreyNoiseFullIPDataAdapter.Config {
  private final String type;
  private final EncryptedValue apiToken;

  private AutoValue_GreyNoiseFullIPDataAdapter_Config(String type, EncryptedValue apiToken) {
    this.type = type;
    this.apiToken = apiToken;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("api_token")
  @Override
  public EncryptedValue apiToken() {
    return apiToken;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "apiToken=" + apiToken
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any GreyNoiseFullIPDataAdapter.Config, comparing the type string and then the token
    // through EncryptedValue's own equals.
    if (o instanceof GreyNoiseFullIPDataAdapter.Config) {
      GreyNoiseFullIPDataAdapter.Config that = (GreyNoiseFullIPDataAdapter.Config) o;
      return this.type.equals(that.type())
          && this.apiToken.equals(that.apiToken());
    }
    return false;
  }

  /**
   * Uses the same multiply-by-1000003 and XOR folding over the two fields that equals compares.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= apiToken.hashCode();
    return h$;
  }

  /**
   * Copies both current values into a fresh builder, so a caller can replace one property and keep
   * the other, as prepareConfigUpdate does with the token.
   */
  @Override
  public GreyNoiseFullIPDataAdapter.Config.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends GreyNoiseFullIPDataAdapter.Config.Builder {
    private String type;
    private EncryptedValue apiToken;
    Builder() {
    }
    private Builder(GreyNoiseFullIPDataAdapter.Config source) {
      this.type = source.type();
      this.apiToken = source.apiToken();
    }
    @JsonProperty("type")
    @Override
    public GreyNoiseFullIPDataAdapter.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @JsonProperty("api_token")
    @Override
    public GreyNoiseFullIPDataAdapter.Config.Builder apiToken(EncryptedValue apiToken) {
      if (apiToken == null) {
        throw new NullPointerException("Null apiToken");
      }
      this.apiToken = apiToken;
      return this;
    }
    /**
     * A builder missing both values fails with Missing required properties: type apiToken; one
     * missing only the token lists just apiToken.
     */
    @Override
    public GreyNoiseFullIPDataAdapter.Config build() {
      if (this.type == null
          || this.apiToken == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.apiToken == null) {
          missing.append(" apiToken");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GreyNoiseFullIPDataAdapter_Config(
          this.type,
          this.apiToken);
    }
  }
}
