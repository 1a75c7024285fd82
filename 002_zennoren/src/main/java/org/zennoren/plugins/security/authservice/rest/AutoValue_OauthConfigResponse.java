/*
 * Concrete immutable form of OauthConfigResponse, plus the builder behind
 * OauthConfigResponse.builder(). Each accessor carries the same JSON property name as the abstract
 * type. The builder throws NullPointerException as soon as a required field is set to null.
 * build() then rejects any required field that was never set and names all of them at once. The
 * logout URL is the only optional field; it is stored as an Optional that is never null.
 */
package org.zennoren.plugins.security.authservice.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_OauthConfigResponse extends OauthConfigResponse {

  private final String oauthType;

  private final String oauthTitle;

  private final URI oauthBaseUrl;

  private final URI oauthCallbackUrl;

  private final URI oauthAuthUrl;

  /**
   * Never null: the builder starts it as Optional.empty() and wraps null input as empty.
   */
  private final Optional<URI> oauthLogoutUrl;

  private final String oauthClientId;

  /**
   * Private, so instances come only from Builder.build(). That guarantees every field is non-null,
   * which lets equals and hashCode dereference fields without null checks.
   */
  private AutoValue_OauthConfigResponse(
      String oauthType,
      String oauthTitle,
      URI oauthBaseUrl,
      URI oauthCallbackUrl,
      URI oauthAuthUrl,
      Optional<URI> oauthLogoutUrl,
      String oauthClientId) {
    this.oauthType = oauthType;
    this.oauthTitle = oauthTitle;
    this.oauthBaseUrl = oauthBaseUrl;
    this.oauthCallbackUrl = oauthCallbackUrl;
    this.oauthAuthUrl = oauthAuthUrl;
    this.oauthLogoutUrl = oauthLogoutUrl;
    this.oauthClientId = oauthClientId;
  }

  @JsonProperty("oauth_type")
  @Override
  public String oauthType() {
    return oauthType;
  }

  @JsonProperty("oauth_title")
  @Override
  public String oauthTitle() {
    return oauthTitle;
  }

  @JsonProperty("oauth_base_url")
  @Override
  public URI oauthBaseUrl() {
    return oauthBaseUrl;
  }

  @JsonProperty("oauth_callback_url")
  @Override
  public URI oauthCallbackUrl() {
    return oauthCallbackUrl;
  }

  @JsonProperty("oauth_auth_url")
  @Override
  public URI oauthAuthUrl() {
    return oauthAuthUrl;
  }

  @JsonProperty("oauth_logout_url")
  @Override
  public Optional<URI> oauthLogoutUrl() {
    return oauthLogoutUrl;
  }

  @JsonProperty("oauth_client_id")
  @Override
  public String oauthClientId() {
    return oauthClientId;
  }

  @Override
  public String toString() {
    return "OauthConfigResponse{"
        + "oauthType=" + oauthType + ", "
        + "oauthTitle=" + oauthTitle + ", "
        + "oauthBaseUrl=" + oauthBaseUrl + ", "
        + "oauthCallbackUrl=" + oauthCallbackUrl + ", "
        + "oauthAuthUrl=" + oauthAuthUrl + ", "
        + "oauthLogoutUrl=" + oauthLogoutUrl + ", "
        + "oauthClientId=" + oauthClientId
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any OauthConfigResponse and compares it through its accessors, field by field with
    // equals. Two empty logout URLs count as equal.
    if (o instanceof OauthConfigResponse) {
      OauthConfigResponse that = (OauthConfigResponse) o;
      return this.oauthType.equals(that.oauthType())
          && this.oauthTitle.equals(that.oauthTitle())
          && this.oauthBaseUrl.equals(that.oauthBaseUrl())
          && this.oauthCallbackUrl.equals(that.oauthCallbackUrl())
          && this.oauthAuthUrl.equals(that.oauthAuthUrl())
          && this.oauthLogoutUrl.equals(that.oauthLogoutUrl())
          && this.oauthClientId.equals(that.oauthClientId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1. For each field in declaration order it multiplies by 1000003, then XORs in that
    // field's hash. int overflow simply wraps. Changing the field order changes the resulting
    // values.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= oauthType.hashCode();
    h$ *= 1000003;
    h$ ^= oauthTitle.hashCode();
    h$ *= 1000003;
    h$ ^= oauthBaseUrl.hashCode();
    h$ *= 1000003;
    h$ ^= oauthCallbackUrl.hashCode();
    h$ *= 1000003;
    h$ ^= oauthAuthUrl.hashCode();
    h$ *= 1000003;
    h$ ^= oauthLogoutUrl.hashCode();
    h$ *= 1000003;
    h$ ^= oauthClientId.hashCode();
    return h$;
  }

  static final class Builder extends OauthConfigResponse.Builder {
    private @Nullable String oauthType;
    private @Nullable String oauthTitle;
    private @Nullable URI oauthBaseUrl;
    private @Nullable URI oauthCallbackUrl;
    private @Nullable URI oauthAuthUrl;
    /**
     * Starts empty, so build() succeeds even if oauthLogoutUrl is never called.
     */
    private Optional<URI> oauthLogoutUrl = Optional.empty();
    private @Nullable String oauthClientId;
    Builder() {
    }
    @Override
    public OauthConfigResponse.Builder oauthType(String oauthType) {
      // Null is rejected when the field is set, and the message names the field. The check in
      // build() covers setters that were never called at all.
      if (oauthType == null) {
        throw new NullPointerException("Null oauthType");
      }
      this.oauthType = oauthType;
      return this;
    }
    @Override
    public OauthConfigResponse.Builder oauthTitle(String oauthTitle) {
      if (oauthTitle == null) {
        throw new NullPointerException("Null oauthTitle");
      }
      this.oauthTitle = oauthTitle;
      return this;
    }
    @Override
    public OauthConfigResponse.Builder oauthBaseUrl(URI oauthBaseUrl) {
      if (oauthBaseUrl == null) {
        throw new NullPointerException("Null oauthBaseUrl");
      }
      this.oauthBaseUrl = oauthBaseUrl;
      return this;
    }
    @Override
    public OauthConfigResponse.Builder oauthCallbackUrl(URI oauthCallbackUrl) {
      if (oauthCallbackUrl == null) {
        throw new NullPointerException("Null oauthCallbackUrl");
      }
      this.oauthCallbackUrl = oauthCallbackUrl;
      return this;
    }
    @Override
    public OauthConfigResponse.Builder oauthAuthUrl(URI oauthAuthUrl) {
      if (oauthAuthUrl == null) {
        throw new NullPointerException("Null oauthAuthUrl");
      }
      this.oauthAuthUrl = oauthAuthUrl;
      return this;
    }
    @Override
    public OauthConfigResponse.Builder oauthLogoutUrl(@javax.annotation.Nullable URI oauthLogoutUrl) {
      // The only setter that accepts null, turning it into an empty Optional. A later call
      // overwrites an earlier one.
      this.oauthLogoutUrl = Optional.ofNullable(oauthLogoutUrl);
      return this;
    }
    @Override
    public OauthConfigResponse.Builder oauthClientId(String oauthClientId) {
      if (oauthClientId == null) {
        throw new NullPointerException("Null oauthClientId");
      }
      this.oauthClientId = oauthClientId;
      return this;
    }
    @Override
    public OauthConfigResponse build() {
      // The logout URL is left out of this check because it can never be null.
      if (oauthType == null
          || oauthTitle == null
          || oauthBaseUrl == null
          || oauthCallbackUrl == null
          || oauthAuthUrl == null
          || oauthClientId == null) {
        // Every unset required field is named, not just the first. For example, unset title and
        // client id give "Missing required properties: oauthTitle oauthClientId".
        StringBuilder missing = new StringBuilder();
        if (oauthType == null) {
          missing.append(" oauthType");
        }
        if (oauthTitle == null) {
          missing.append(" oauthTitle");
        }
        if (oauthBaseUrl == null) {
          missing.append(" oauthBaseUrl");
        }
        if (oauthCallbackUrl == null) {
          missing.append(" oauthCallbackUrl");
        }
        if (oauthAuthUrl == null) {
          missing.append(" oauthAuthUrl");
        }
        if (oauthClientId == null) {
          missing.append(" oauthClientId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its state after build(), so a second call returns another equal
      // instance.
      return new AutoValue_OauthConfigResponse(
          this.oauthType,
          this.oauthTitle,
          this.oauthBaseUrl,
          this.oauthCallbackUrl,
          this.oauthAuthUrl,
          this.oauthLogoutUrl,
          this.oauthClientId);
    }
  }

}
