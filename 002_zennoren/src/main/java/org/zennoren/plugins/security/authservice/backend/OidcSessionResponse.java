/*
 * Immutable session response that carries the OpenID Connect ID token alongside the standard
 * session fields. The builder can copy those fields from an existing session response, so only the
 * token needs setting before build.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.graylog2.rest.models.system.sessions.responses.SessionResponse;

@AutoValue
public abstract class OidcSessionResponse implements SessionResponse {
    /**
     * Serialized under the JSON key id_token.
     */
    @JsonProperty("id_token")
    public abstract String idToken();

    public static Builder builder() {
        return new AutoValue_OidcSessionResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder implements SessionResponse.Builder<OidcSessionResponse, Builder> {
        /**
         * Copies valid-until, session id, user id and username from the given response. The
         * idToken still has to be set separately before build.
         */
        public Builder withCommonPropertiesFrom(SessionResponse sessionResponse) {
            return this.validUntil(sessionResponse.validUntil())
                    .sessionId(sessionResponse.sessionId())
                    .userId(sessionResponse.userId())
                    .username(sessionResponse.username());
        }

        public abstract Builder idToken(String idToken);

        @Override
        public abstract OidcSessionResponse build();
    }
}
