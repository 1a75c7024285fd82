package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.graylog2.security.sessions.SessionAuthContext;

/**
 * Kept with a session made by a SAML sign-in: the IdP session indexes, so that an IdP logout
 * request ends exactly the sessions it names.
 */
public record SAMLSessionAuthContext(@JsonProperty("session_indexes") Set<String> sessionIndexes) implements SessionAuthContext {
    @JsonCreator
    public SAMLSessionAuthContext {
        sessionIndexes = sessionIndexes == null ? Set.of() : Set.copyOf(sessionIndexes);
    }
}
