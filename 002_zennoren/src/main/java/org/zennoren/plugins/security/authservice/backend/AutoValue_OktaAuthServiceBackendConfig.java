/*
 * Implements the immutable Okta sign-in settings along with their Builder. Values are set only
 * through the Builder; each setter rejects null at once, and build() fails if any of the six
 * values is still unset. A fresh Builder comes from OktaAuthServiceBackendConfig.Builder.create(),
 * which presets type and the verifier timeout. toBuilder() copies every value into a new Builder,
 * so one setting can change while the rest stay the same. Equality and hashing cover all six
 * values, clientSecret included.
 */
package org.zennoren.plugins.security.authservice.backend;

import java.time.Duration;

import javax.annotation.Nullable;

import org.graylog2.security.encryption.EncryptedValue;

final class AutoValue_OktaAuthServiceBackendConfig extends OktaAuthServiceBackendConfig {
  private final String type;

  private final String oktaBaseUrl;

  private final String callbackUrl;

  private final String clientId;

  private final EncryptedValue clientSecret;

  private final Duration tokenVerifierConnectTimeout;

  /**
   * Private: build() is the only caller, and it has already checked that all six arguments are
   * non-null.
   */
  private AutoValue_OktaAuthServiceBackendConfig(
      String type,
      String oktaBaseUrl,
      String callbackUrl,
      String clientId,
      EncryptedValue clientSecret,
      Duration tokenVerifierConnectTimeout) {
    this.type = type;
    this.oktaBaseUrl = oktaBaseUrl;
    this.callbackUrl = callbackUrl;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.tokenVerifierConnectTimeout = tokenVerifierConnectTimeout;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public String oktaBaseUrl() {
    return oktaBaseUrl;
  }

  @Override
  public String callbackUrl() {
    return callbackUrl;
  }

  @Override
  public String clientId() {
    return clientId;
  }

  @Override
  public EncryptedValue clientSecret() {
    return clientSecret;
  }

  @Override
  public Duration tokenVerifierConnectTimeout() {
    return tokenVerifierConnectTimeout;
  }

  @Override
  public String toString() {
    // clientSecret is printed through its own toString.
    return "OktaAuthServiceBackendConfig{"
        + "type=" + type + ", "
        + "oktaBaseUrl=" + oktaBaseUrl + ", "
        + "callbackUrl=" + callbackUrl + ", "
        + "clientId=" + clientId + ", "
        + "clientSecret=" + clientSecret + ", "
        + "tokenVerifierConnectTimeout=" + tokenVerifierConnectTimeout
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the abstract accessors, so any OktaAuthServiceBackendConfig holding equal
    // values matches.
    if (o instanceof OktaAuthServiceBackendConfig) {
      OktaAuthServiceBackendConfig that = (OktaAuthServiceBackendConfig) o;
      return this.type.equals(that.type())
          && this.oktaBaseUrl.equals(that.oktaBaseUrl())
          && this.callbackUrl.equals(that.callbackUrl())
          && this.clientId.equals(that.clientId())
          && this.clientSecret.equals(that.clientSecret())
          && this.tokenVerifierConnectTimeout.equals(that.tokenVerifierConnectTimeout());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and folds in the six values in declaration order; each step multiplies by
    // 1000003 and then XORs, and overflow wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= oktaBaseUrl.hashCode();
    h$ *= 1000003;
    h$ ^= callbackUrl.hashCode();
    h$ *= 1000003;
    h$ ^= clientId.hashCode();
    h$ *= 1000003;
    h$ ^= clientSecret.hashCode();
    h$ *= 1000003;
    h$ ^= tokenVerifierConnectTimeout.hashCode();
    return h$;
  }

  /**
   * Returns a new Builder preloaded from this object. Changes to it leave this instance as it is,
   * because build() always makes a new object.
   */
  @Override
  public OktaAuthServiceBackendConfig.Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Fields start as null, which marks them unset. Only build() checks for them, so setters can be
   * called in any order.
   */
  static final class Builder extends OktaAuthServiceBackendConfig.Builder {
    private @Nullable String type;
    private @Nullable String oktaBaseUrl;
    private @Nullable String callbackUrl;
    private @Nullable String clientId;
    private @Nullable EncryptedValue clientSecret;
    private @Nullable Duration tokenVerifierConnectTimeout;
    Builder() {
    }
    /**
     * Copies through the accessors; each value is non-null because the source was built.
     */
    private Builder(OktaAuthServiceBackendConfig source) {
      this.type = source.type();
      this.oktaBaseUrl = source.oktaBaseUrl();
      this.callbackUrl = source.callbackUrl();
      this.clientId = source.clientId();
      this.clientSecret = source.clientSecret();
      this.tokenVerifierConnectTimeout = source.tokenVerifierConnectTimeout();
    }
    /**
     * A null argument fails here right away instead of being reported later by build() as missing.
     */
    @Override
    public OktaAuthServiceBackendConfig.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public OktaAuthServiceBackendConfig.Builder oktaBaseUrl(String oktaBaseUrl) {
      if (oktaBaseUrl == null) {
        throw new NullPointerException("Null oktaBaseUrl");
      }
      this.oktaBaseUrl = oktaBaseUrl;
      return this;
    }
    @Override
    public OktaAuthServiceBackendConfig.Builder callbackUrl(String callbackUrl) {
      if (callbackUrl == null) {
        throw new NullPointerException("Null callbackUrl");
      }
      this.callbackUrl = callbackUrl;
      return this;
    }
    @Override
    public OktaAuthServiceBackendConfig.Builder clientId(String clientId) {
      if (clientId == null) {
        throw new NullPointerException("Null clientId");
      }
      this.clientId = clientId;
      return this;
    }
    @Override
    public OktaAuthServiceBackendConfig.Builder clientSecret(EncryptedValue clientSecret) {
      if (clientSecret == null) {
        throw new NullPointerException("Null clientSecret");
      }
      this.clientSecret = clientSecret;
      return this;
    }
    @Override
    public OktaAuthServiceBackendConfig.Builder tokenVerifierConnectTimeout(Duration tokenVerifierConnectTimeout) {
      if (tokenVerifierConnectTimeout == null) {
        throw new NullPointerException("Null tokenVerifierConnectTimeout");
      }
      this.tokenVerifierConnectTimeout = tokenVerifierConnectTimeout;
      return this;
    }
    /**
     * Gathers the name of every missing value before throwing, not just the first. For example,
     * with only oktaBaseUrl and clientSecret unset, the message is "Missing required properties:
     * oktaBaseUrl clientSecret". From create(), type and tokenVerifierConnectTimeout are already
     * set, so the four user-supplied values are the ones that can be missing.
     */
    @Override
    public OktaAuthServiceBackendConfig build() {
      if (this.type == null
          || this.oktaBaseUrl == null
          || this.callbackUrl == null
          || this.clientId == null
          || this.clientSecret == null
          || this.tokenVerifierConnectTimeout == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.oktaBaseUrl == null) {
          missing.append(" oktaBaseUrl");
        }
        if (this.callbackUrl == null) {
          missing.append(" callbackUrl");
        }
        if (this.clientId == null) {
          missing.append(" clientId");
        }
        if (this.clientSecret == null) {
          missing.append(" clientSecret");
        }
        if (this.tokenVerifierConnectTimeout == null) {
          missing.append(" tokenVerifierConnectTimeout");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_OktaAuthServiceBackendConfig(
          this.type,
          this.oktaBaseUrl,
          this.callbackUrl,
          this.clientId,
          this.clientSecret,
          this.tokenVerifierConnectTimeout);
    }
  }
}
