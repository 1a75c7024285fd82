/*
 * Immutable JSON response type describing the active OAuth login setup. The property names are
 * kept as constants shared by the accessors and the builder setters, so serialized names match on
 * both sides. builder() returns the concrete builder. create fills every field except the logout
 * URL, which is then empty.
 */
package org.zennoren.plugins.security.authservice.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

@AutoValue
public abstract class OauthConfigResponse {
    public static final String OAUTH_TYPE = "oauth_type";
    public static final String OAUTH_TITLE = "oauth_title";
    public static final String OAUTH_BASE_URL = "oauth_base_url";
    public static final String OAUTH_AUTH_URL = "oauth_auth_url";
    /**
     * Private, unlike the other names, so only this class can refer to it.
     */
    private static final String OAUTH_CALLBACK_URL = "oauth_callback_url";
    private static final String OAUTH_LOGOUT_URL = "oauth_logout_url";
    public static final String OAUTH_CLIENT_ID = "oauth_client_id";

    @JsonProperty(OAUTH_TYPE)
    public abstract String oauthType();

    @JsonProperty(OAUTH_TITLE)
    public abstract String oauthTitle();

    @JsonProperty(OAUTH_BASE_URL)
    public abstract URI oauthBaseUrl();

    @JsonProperty(OAUTH_CALLBACK_URL)
    public abstract URI oauthCallbackUrl();

    @JsonProperty(OAUTH_AUTH_URL)
    public abstract URI oauthAuthUrl();

    /**
     * Never null; an absent logout URL is an empty Optional.
     */
    @JsonProperty(OAUTH_LOGOUT_URL)
    public abstract Optional<URI> oauthLogoutUrl();

    @JsonProperty(OAUTH_CLIENT_ID)
    public abstract String oauthClientId();

    /**
     * There is no logout URL parameter, so the result always has an empty oauthLogoutUrl. Any null
     * argument throws NullPointerException from its setter.
     */
    public static OauthConfigResponse create(String oauthType, String oauthTitle, URI oauthBaseUrl, URI oauthCallbackUrl, URI oauthAuthUrl, String oauthClientId) {
        return builder()
                .oauthType(oauthType)
                .oauthTitle(oauthTitle)
                .oauthBaseUrl(oauthBaseUrl)
                .oauthCallbackUrl(oauthCallbackUrl)
                .oauthAuthUrl(oauthAuthUrl)
                .oauthClientId(oauthClientId)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_OauthConfigResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(OAUTH_TYPE)
        public abstract Builder oauthType(String oauthType);

        @JsonProperty(OAUTH_TITLE)
        public abstract Builder oauthTitle(String oauthTitle);

        @JsonProperty(OAUTH_BASE_URL)
        public abstract Builder oauthBaseUrl(URI baseUrl);

        @JsonProperty(OAUTH_CALLBACK_URL)
        public abstract Builder oauthCallbackUrl(URI callbackUrl);

        @JsonProperty(OAUTH_AUTH_URL)
        public abstract Builder oauthAuthUrl(URI authUrl);

        /**
         * The only setter that accepts null; null is stored as an empty Optional.
         */
        @JsonProperty(OAUTH_LOGOUT_URL)
        public abstract Builder oauthLogoutUrl(@Nullable URI logoutUrl);

        @JsonProperty(OAUTH_CLIENT_ID)
        public abstract Builder oauthClientId(String clientId);

        /**
         * Throws IllegalStateException listing every required property that was not set.
         */
        public abstract OauthConfigResponse build();
    }
}
