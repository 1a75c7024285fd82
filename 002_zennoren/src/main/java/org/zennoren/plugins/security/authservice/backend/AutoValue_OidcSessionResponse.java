/*
 * Holds an immutable session result of five required values: an expiry time, a session id, a
 * username, a user id and an ID token. Jackson serializes them through their accessors under
 * snake_case names. The nested Builder's setters reject null at once, and build() will not
 * construct until all five are set. equals and hashCode can therefore dereference every field
 * without null checks.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.jspecify.annotations.Nullable;

final class AutoValue_OidcSessionResponse extends OidcSessionResponse {

  private final Date validUntil;

  private final String sessionId;

  private final String username;

  private final String userId;

  private final String idToken;

  /**
   * Private and called only from build(), after all five arguments have been checked for null.
   */
  private AutoValue_OidcSessionResponse(
      Date validUntil,
      String sessionId,
      String username,
      String userId,
      String idToken) {
    this.validUntil = validUntil;
    this.sessionId = sessionId;
    this.username = username;
    this.userId = userId;
    this.idToken = idToken;
  }

  @JsonProperty("valid_until")
  @Override
  public Date validUntil() {
    return validUntil;
  }

  @JsonProperty("session_id")
  @Override
  public String sessionId() {
    return sessionId;
  }

  @JsonProperty("username")
  @Override
  public String username() {
    return username;
  }

  @JsonProperty("user_id")
  @Override
  public String userId() {
    return userId;
  }

  @JsonProperty("id_token")
  @Override
  public String idToken() {
    return idToken;
  }

  @Override
  public String toString() {
    return "OidcSessionResponse{"
        + "validUntil=" + validUntil + ", "
        + "sessionId=" + sessionId + ", "
        + "username=" + username + ", "
        + "userId=" + userId + ", "
        + "idToken=" + idToken
        + "}";
  }

  /**
   * Matches any OidcSessionResponse through its accessors. Two responses are equal only when all
   * five values match, including the validUntil Date by its own equals.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OidcSessionResponse) {
      OidcSessionResponse that = (OidcSessionResponse) o;
      return this.validUntil.equals(that.validUntil())
          && this.sessionId.equals(that.sessionId())
          && this.username.equals(that.username())
          && this.userId.equals(that.userId())
          && this.idToken.equals(that.idToken());
    }
    return false;
  }

  /**
   * Same scheme as the config class: the running value starts at 1, is multiplied by 1000003, then
   * XORed with each field's hash. Example: after validUntil, the value is 1000003 ^
   * validUntil.hashCode(), which is then multiplied again before sessionId is mixed in. Overflow
   * wraps silently.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.validUntil.hashCode();
    h$ *= 1000003;
    h$ ^= this.sessionId.hashCode();
    h$ *= 1000003;
    h$ ^= this.username.hashCode();
    h$ *= 1000003;
    h$ ^= this.userId.hashCode();
    h$ *= 1000003;
    h$ ^= this.idToken.hashCode();
    return h$;
  }

  /**
   * Unlike the config Builder, this one has only an empty constructor, so every response is
   * assembled field by field from nothing.
   */
  static final class Builder extends OidcSessionResponse.Builder {
    private @Nullable Date validUntil;
    private @Nullable String sessionId;
    private @Nullable String username;
    private @Nullable String userId;
    private @Nullable String idToken;
    Builder() {
    }
    /**
     * Each setter throws NullPointerException on null rather than waiting for build(), so a null
     * is reported at the call that supplied it.
     */
    @Override
    public OidcSessionResponse.Builder validUntil(Date validUntil) {
      if (validUntil == null) {
        throw new NullPointerException("Null validUntil");
      }
      this.validUntil = validUntil;
      return this;
    }
    @Override
    public OidcSessionResponse.Builder sessionId(String sessionId) {
      if (sessionId == null) {
        throw new NullPointerException("Null sessionId");
      }
      this.sessionId = sessionId;
      return this;
    }
    @Override
    public OidcSessionResponse.Builder username(String username) {
      if (username == null) {
        throw new NullPointerException("Null username");
      }
      this.username = username;
      return this;
    }
    @Override
    public OidcSessionResponse.Builder userId(String userId) {
      if (userId == null) {
        throw new NullPointerException("Null userId");
      }
      this.userId = userId;
      return this;
    }
    @Override
    public OidcSessionResponse.Builder idToken(String idToken) {
      if (idToken == null) {
        throw new NullPointerException("Null idToken");
      }
      this.idToken = idToken;
      return this;
    }
    /**
     * Only values never set can be null here. For example, setting everything but idToken throws
     * "Missing required properties: idToken".
     */
    @Override
    public OidcSessionResponse build() {
      if (this.validUntil == null
          || this.sessionId == null
          || this.username == null
          || this.userId == null
          || this.idToken == null) {
        // Collects every missing name, not just the first, so a single failure reports all gaps.
        StringBuilder missing = new StringBuilder();
        if (this.validUntil == null) {
          missing.append(" validUntil");
        }
        if (this.sessionId == null) {
          missing.append(" sessionId");
        }
        if (this.username == null) {
          missing.append(" username");
        }
        if (this.userId == null) {
          missing.append(" userId");
        }
        if (this.idToken == null) {
          missing.append(" idToken");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_OidcSessionResponse(
          this.validUntil,
          this.sessionId,
          this.username,
          this.userId,
          this.idToken);
    }
  }

}
