/*
 * Immutable implementation of TokenResponse that holds the token type, lifetime, access token and
 * scope, read from snake_case JSON fields. The builder null-checks each string setter. It tracks
 * the primitive expiresIn with a bit flag, because an int has no null to mark it as unset. build
 * reports every missing property in one exception.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_TokenResponse extends TokenResponse {
  private final String tokenType;
  private final int expiresIn;
  private final String accessToken;
  private final String scope;

  private AutoValue_TokenResponse(
      String tokenType, 
      int expiresIn, 
      String accessToken, 
      String scope) {
    this.tokenType = tokenType;
    this.expiresIn = expiresIn;
    this.accessToken = accessToken;
    this.scope = scope;
  }

  /**
   * The JSON names are snake_case and the accessors are camelCase; these annotations map one to
   * the other.
   */
  @JsonProperty("token_type")
  @Override public String tokenType() {
    return tokenType;
  }

  @JsonProperty("expires_in")
  @Override public int expiresIn() {
    return expiresIn;
  }

  @JsonProperty("access_token")
  @Override public String accessToken() {
    return accessToken;
  }

  @JsonProperty("scope")
  @Override public String scope() {
    return scope;
  }

  @Override
  public String toString() {
    return "TokenResponse{"
        + "tokenType=" + tokenType
        + ", expiresIn=" + expiresIn
        + ", accessToken=" + accessToken
        + ", scope=" + scope
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TokenResponse) {
      TokenResponse that = (TokenResponse) o;
      // expiresIn is compared with == as a primitive and the strings with equals, so all four must
      // match.
      return this.tokenType.equals(that.tokenType())
          && this.expiresIn == that.expiresIn()
          && this.accessToken.equals(that.accessToken())
          && this.scope.equals(that.scope());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= tokenType.hashCode();
    h$ *= 1000003;
    // The primitive int is XORed in directly rather than through a hashCode call; Integer.hashCode
    // would give the same value.
    h$ ^= expiresIn;
    h$ *= 1000003;
    h$ ^= accessToken.hashCode();
    h$ *= 1000003;
    h$ ^= scope.hashCode();
    return h$;
  }

  static final class Builder extends TokenResponse.Builder {
    private @Nullable String tokenType;
    private int expiresIn;
    private @Nullable String accessToken;
    private @Nullable String scope;
    /**
     * Bit 1 records that expiresIn was set. No other bit is used, which is why build compares the
     * whole byte with 1.
     */
    private byte set$0;
    @Override
    public TokenResponse.Builder tokenType(String tokenType) {
      if (tokenType == null) {
        throw new NullPointerException("Null tokenType");
      }
      this.tokenType = tokenType;
      return this;
    }
    @Override
    public TokenResponse.Builder expiresIn(int expiresIn) {
      // Setting 0 still sets the flag, so zero counts as a given value, and no range check is
      // applied.
      this.expiresIn = expiresIn;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public TokenResponse.Builder accessToken(String accessToken) {
      if (accessToken == null) {
        throw new NullPointerException("Null accessToken");
      }
      this.accessToken = accessToken;
      return this;
    }
    @Override
    public TokenResponse.Builder scope(String scope) {
      if (scope == null) {
        throw new NullPointerException("Null scope");
      }
      this.scope = scope;
      return this;
    }
    @Override
    public TokenResponse build() {
      // Example: with tokenType and scope set but expiresIn and accessToken never called, the
      // message is "Missing required properties: expiresIn accessToken".
      if (set$0 != 1
          || this.tokenType == null
          || this.accessToken == null
          || this.scope == null) {
        StringBuilder missing = new StringBuilder();
        if (this.tokenType == null) {
          missing.append(" tokenType");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" expiresIn");
        }
        if (this.accessToken == null) {
          missing.append(" accessToken");
        }
        if (this.scope == null) {
          missing.append(" scope");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TokenResponse(
          this.tokenType,
          this.expiresIn,
          this.accessToken,
          this.scope);
    }
  }

}
