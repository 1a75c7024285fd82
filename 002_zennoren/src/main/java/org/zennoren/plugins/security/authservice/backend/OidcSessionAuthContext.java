/*
 * Carries the OIDC ID token of a login session, exposes the session context type name "OIDC" and
 * copies the token into session responses.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.google.common.base.Preconditions;

import org.graylog2.rest.models.system.sessions.responses.SessionResponse;
import org.graylog2.security.sessions.SessionAuthContext;

public record OidcSessionAuthContext(String idToken) implements SessionAuthContext {
    public static final String TYPE_NAME = "OIDC";

    /**
     * The compact constructor rejects a null token with a NullPointerException, so every instance
     * holds one.
     */
    public OidcSessionAuthContext {
        Preconditions.checkNotNull(idToken, "idToken must not be null");
    }

    public String type() {
        return TYPE_NAME;
    }

    /**
     * Returns a new OIDC response carrying all common properties of the given response plus this
     * context's ID token.
     */
    @Override
    public OidcSessionResponse enrichSessionResponse(final SessionResponse response) {
        return OidcSessionResponse.builder()
                .withCommonPropertiesFrom(response)
                .idToken(idToken)
                .build();
    }
}
