/*
 * Holds the pair of tokens returned by an OAuth token exchange: an access token and an ID token.
 * Equality and hashing use both strings.
 */
package org.zennoren.plugins.security.authservice.backend;

import javax.annotation.Nullable;

final class AutoValue_OauthTokens extends OauthTokens {
  private final String accessToken;

  private final String idToken;

  /**
   * The constructor does no null checks, but equals and hashCode dereference both fields, so
   * callers have to pass non-null values.
   */
  AutoValue_OauthTokens(
      String accessToken,
      String idToken) {
    this.accessToken = accessToken;
    this.idToken = idToken;
  }

  @Override
  public String accessToken() {
    return accessToken;
  }

  @Override
  public String idToken() {
    return idToken;
  }

  @Override
  public String toString() {
    return "OauthTokens{"
        + "accessToken=" + accessToken + ", "
        + "idToken=" + idToken
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OauthTokens) {
      OauthTokens that = (OauthTokens) o;
      return this.accessToken.equals(that.accessToken())
          && this.idToken.equals(that.idToken());
    }
    return false;
  }

  /**
   * Worked through: h = (1 * 1000003) ^ hash(accessToken), then h = (h * 1000003) ^ hash(idToken),
   * with int overflow wrapping.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= accessToken.hashCode();
    h$ *= 1000003;
    h$ ^= idToken.hashCode();
    return h$;
  }
}
