// Stand-in for the host server's search server authentication: the server that loads the plug-ins is not part of this project.
package org.graylog2.security.jwt;

import jakarta.inject.Inject;
import org.graylog2.host.HostSettings;

import java.util.Optional;

/**
 * The authorization header value with which the host signs in to its search servers by token: the
 * setting "indexer_auth_token" as a bearer token; empty when it is not set, and callers then use
 * basic auth.
 */
public class IndexerJwtAuthToken {
    private final String token;

    @Inject
    public IndexerJwtAuthToken(HostSettings settings) {
        this.token = settings.get("indexer_auth_token", "");
    }

    public Optional<String> headerValue() {
        return token.isBlank() ? Optional.empty() : Optional.of("Bearer " + token);
    }
}
