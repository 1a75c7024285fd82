/*
 * Deserialized form of an OAuth 2.0 style token reply, mapping the snake_case keys token_type,
 * expires_in, access_token and scope onto camelCase accessors. Jackson fills the builder, skips
 * extra keys and calls build() to get the immutable value.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@JsonDeserialize(builder = AutoValue_TokenResponse.Builder.class)
@AutoValue
public abstract class TokenResponse {

    private static final String TOKEN_TYPE = "token_type";
    private static final String EXPIRES_IN = "expires_in";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String SCOPE = "scope";

    @JsonProperty(TOKEN_TYPE)
    public abstract String tokenType();

    /**
     * A primitive int, so a reply without expires_in makes build() throw instead of defaulting to
     * 0.
     */
    @JsonProperty(EXPIRES_IN)
    public abstract int expiresIn();

    @JsonProperty(ACCESS_TOKEN)
    public abstract String accessToken();

    @JsonProperty(SCOPE)
    public abstract String scope();

    public static Builder builder() {
        return new AutoValue_TokenResponse.Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(TOKEN_TYPE)
        public abstract Builder tokenType(String tokenType);

        @JsonProperty(EXPIRES_IN)
        public abstract Builder expiresIn(int expiresIn);

        @JsonProperty(ACCESS_TOKEN)
        public abstract Builder accessToken(String token);

        @JsonProperty(SCOPE)
        public abstract Builder scope(String scope);

        public abstract TokenResponse build();
    }
}
