/*
 * Holds an immutable OIDC backend configuration made of six required values and an optional claims
 * map, exposed through accessors that Jackson serializes under snake_case names. The constructor
 * is private, so instances are made only by the nested Builder. The Builder's setters reject null,
 * and build() refuses to construct until every required value is set. toBuilder() seeds a new
 * Builder from an existing instance, so callers can change one value and build a fresh object.
 * equals and hashCode both cover all seven values.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nullable;

import org.graylog2.security.encryption.EncryptedValue;

final class AutoValue_OidcAuthServiceBackendConfig extends OidcAuthServiceBackendConfig {

  private final String type;

  private final String baseUrl;

  private final String callbackUrl;

  private final String clientId;

  private final EncryptedValue clientSecret;

  private final Duration tokenVerifierConnectTimeout;

  /**
   * claims is the only field that may be null; equals and hashCode each branch on null for it.
   */
  private final @Nullable Map<String, Object> claims;

  /**
   * Only build() calls this, and it has already checked that every argument except claims is
   * non-null.
   */
  private AutoValue_OidcAuthServiceBackendConfig(
      String type,
      String baseUrl,
      String callbackUrl,
      String clientId,
      EncryptedValue clientSecret,
      Duration tokenVerifierConnectTimeout,
      @Nullable Map<String, Object> claims) {
    this.type = type;
    this.baseUrl = baseUrl;
    this.callbackUrl = callbackUrl;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.tokenVerifierConnectTimeout = tokenVerifierConnectTimeout;
    this.claims = claims;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("base_url")
  @Override
  public String baseUrl() {
    return baseUrl;
  }

  @JsonProperty("callback_url")
  @Override
  public String callbackUrl() {
    return callbackUrl;
  }

  @JsonProperty("client_id")
  @Override
  public String clientId() {
    return clientId;
  }

  @JsonProperty("client_secret")
  @Override
  public EncryptedValue clientSecret() {
    return clientSecret;
  }

  @JsonProperty("token_verifier_connect_timeout")
  @Override
  public Duration tokenVerifierConnectTimeout() {
    return tokenVerifierConnectTimeout;
  }

  @JsonProperty("claims")
  @Override
  public @Nullable Map<String, Object> claims() {
    return claims;
  }

  @Override
  public String toString() {
    return "OidcAuthServiceBackendConfig{"
        + "type=" + type + ", "
        + "baseUrl=" + baseUrl + ", "
        + "callbackUrl=" + callbackUrl + ", "
        + "clientId=" + clientId + ", "
        + "clientSecret=" + clientSecret + ", "
        + "tokenVerifierConnectTimeout=" + tokenVerifierConnectTimeout + ", "
        + "claims=" + claims
        + "}";
  }

  /**
   * Accepts any OidcAuthServiceBackendConfig, not just this class, and reads the other side
   * through its accessors. The six required fields are dereferenced without null checks because
   * build() guarantees they are set.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OidcAuthServiceBackendConfig) {
      OidcAuthServiceBackendConfig that = (OidcAuthServiceBackendConfig) o;
      // The claims term counts two null maps as equal and otherwise defers to Map.equals on this
      // side's map.
      return this.type.equals(that.type())
          && this.baseUrl.equals(that.baseUrl())
          && this.callbackUrl.equals(that.callbackUrl())
          && this.clientId.equals(that.clientId())
          && ((Object) this.clientSecret).equals(that.clientSecret())
          && this.tokenVerifierConnectTimeout.equals(that.tokenVerifierConnectTimeout())
          && (this.claims == null ? that.claims() == null : this.claims.equals(that.claims()));
    }
    return false;
  }

  /**
   * Folds the fields in the same order equals compares them: multiply the running value by
   * 1000003, then XOR in the field's hash, letting int overflow wrap. Example: start at 1,
   * multiply to 1000003, then XOR type.hashCode(); the next step multiplies that result by 1000003
   * again.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.baseUrl.hashCode();
    h$ *= 1000003;
    h$ ^= this.callbackUrl.hashCode();
    h$ *= 1000003;
    h$ ^= this.clientId.hashCode();
    h$ *= 1000003;
    h$ ^= ((Object) this.clientSecret).hashCode();
    h$ *= 1000003;
    h$ ^= this.tokenVerifierConnectTimeout.hashCode();
    h$ *= 1000003;
    // A null claims map contributes 0, so it still takes part in the multiply chain.
    h$ ^= (claims == null) ? 0 : this.claims.hashCode();
    return h$;
  }

  /**
   * Returns a Builder preloaded with this instance's values; building from it leaves this object
   * untouched.
   */
  @Override
  public OidcAuthServiceBackendConfig.Builder toBuilder() {
    return new AutoValue_OidcAuthServiceBackendConfig.Builder(this);
  }

  /**
   * Mutable staging area for one configuration; fields stay null until set, and build() checks
   * them all at once.
   */
  static final class Builder extends OidcAuthServiceBackendConfig.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String baseUrl;
    private @org.jspecify.annotations.Nullable String callbackUrl;
    private @org.jspecify.annotations.Nullable String clientId;
    private @org.jspecify.annotations.Nullable EncryptedValue clientSecret;
    private @org.jspecify.annotations.Nullable Duration tokenVerifierConnectTimeout;
    private Map<String, Object> claims;
    Builder() {
    }
    /**
     * Copies every value from source, including the claims map reference itself, so the new
     * Builder and the source share that map rather than a duplicate.
     */
    Builder(OidcAuthServiceBackendConfig source) {
      this.type = source.type();
      this.baseUrl = source.baseUrl();
      this.callbackUrl = source.callbackUrl();
      this.clientId = source.clientId();
      this.clientSecret = source.clientSecret();
      this.tokenVerifierConnectTimeout = source.tokenVerifierConnectTimeout();
      this.claims = source.claims();
    }
    /**
     * Each required setter throws NullPointerException at once on null and returns this for
     * chaining.
     */
    @Override
    public OidcAuthServiceBackendConfig.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public OidcAuthServiceBackendConfig.Builder baseUrl(String baseUrl) {
      if (baseUrl == null) {
        throw new NullPointerException("Null baseUrl");
      }
      this.baseUrl = baseUrl;
      return this;
    }
    @Override
    public OidcAuthServiceBackendConfig.Builder callbackUrl(String callbackUrl) {
      if (callbackUrl == null) {
        throw new NullPointerException("Null callbackUrl");
      }
      this.callbackUrl = callbackUrl;
      return this;
    }
    @Override
    public OidcAuthServiceBackendConfig.Builder clientId(String clientId) {
      if (clientId == null) {
        throw new NullPointerException("Null clientId");
      }
      this.clientId = clientId;
      return this;
    }
    @Override
    public OidcAuthServiceBackendConfig.Builder clientSecret(EncryptedValue clientSecret) {
      if (clientSecret == null) {
        throw new NullPointerException("Null clientSecret");
      }
      this.clientSecret = clientSecret;
      return this;
    }
    @Override
    public OidcAuthServiceBackendConfig.Builder tokenVerifierConnectTimeout(Duration tokenVerifierConnectTimeout) {
      if (tokenVerifierConnectTimeout == null) {
        throw new NullPointerException("Null tokenVerifierConnectTimeout");
      }
      this.tokenVerifierConnectTimeout = tokenVerifierConnectTimeout;
      return this;
    }
    /**
     * Unlike the other setters, claims takes null without a check, which leaves the optional map
     * unset.
     */
    @Override
    public OidcAuthServiceBackendConfig.Builder claims(Map<String, Object> claims) {
      this.claims = claims;
      return this;
    }
    /**
     * Builds only when all six required values are present; claims may be null. A Builder can call
     * build() more than once, and each call yields a separate instance.
     */
    @Override
    public OidcAuthServiceBackendConfig build() {
      if (this.type == null
          || this.baseUrl == null
          || this.callbackUrl == null
          || this.clientId == null
          || this.clientSecret == null
          || this.tokenVerifierConnectTimeout == null) {
        // Names each missing property with a leading space in declaration order. For example, an
        // unset baseUrl and clientId give "Missing required properties: baseUrl clientId".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.baseUrl == null) {
          missing.append(" baseUrl");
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
      return new AutoValue_OidcAuthServiceBackendConfig(
          this.type,
          this.baseUrl,
          this.callbackUrl,
          this.clientId,
          this.clientSecret,
          this.tokenVerifierConnectTimeout,
          this.claims);
    }
  }

}
