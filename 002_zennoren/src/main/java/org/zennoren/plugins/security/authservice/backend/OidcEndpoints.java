/*
 * Looks up the URLs an OIDC provider publishes in its discovery document, fetched once from the
 * base URI followed by the well-known openid-configuration path. Every public getter first calls
 * initEndpointsOnce, which fills the cached JSON on first use, then getEndpoint reads the named
 * field from it. A field that is absent or not a valid URI gives an empty Optional instead of an
 * error.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.Optional;

import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OidcEndpoints {
    private static final Logger log = LoggerFactory.getLogger(OidcEndpoints.class);
    public static final String AUTH_ENDPOINT = "authorization_endpoint";
    public static final String TOKEN_ENDPOINT = "token_endpoint";
    public static final String USER_INFO_ENDPOINT = "userinfo_endpoint";
    public static final String INTROSPECTION_ENDPOINT = "introspection_endpoint";
    public static final String LOGOUT_ENDPOINT = "end_session_endpoint";
    public static final String JWKS_ENDPOINT = "jwks_uri";

    private final OauthRequestUtils requestUtils;
    private final URI baseUri;
    /**
     * Stays null until the first successful fetch, so a fetch that returns null is repeated on the
     * next getter call.
     */
    private JsonNode wellknownEndpoints = null;

    public OidcEndpoints(final OauthRequestUtils requestUtils, final URI baseUri) {
        this.requestUtils = requestUtils;
        this.baseUri = baseUri;
    }

    public Optional<URI> getAuthUrl() {
        initEndpointsOnce();
        return getEndpoint(AUTH_ENDPOINT);
    }

    public Optional<URI> getTokenUrl() {
        initEndpointsOnce();
        return getEndpoint(TOKEN_ENDPOINT);
    }

    public Optional<URI> getUserInfoUrl() {
        initEndpointsOnce();
        return getEndpoint(USER_INFO_ENDPOINT);
    }

    public Optional<URI> getIntrospectUrl() {
        initEndpointsOnce();
        return getEndpoint(INTROSPECTION_ENDPOINT);
    }

    public Optional<URI> getLogoutUrl() {
        initEndpointsOnce();
        return getEndpoint(LOGOUT_ENDPOINT);
    }

    public Optional<URI> getJwksUrl() {
        initEndpointsOnce();
        return getEndpoint(JWKS_ENDPOINT);
    }

    /**
     * Returns empty when nothing is cached or the field is absent; a value that cannot be parsed
     * as a URI is logged and also returns empty.
     */
    private Optional<URI> getEndpoint(final String fieldName) {
        try {
            if (this.wellknownEndpoints != null && this.wellknownEndpoints.has(fieldName)) {
                return Optional.of(new URI(this.wellknownEndpoints.get(fieldName).asText()));
            }
        } catch (Exception e) {
            log.warn("Invalid or missing URI for {}: {}", fieldName, e.getMessage());
        }
        return Optional.empty();
    }

    private void initEndpointsOnce() {
        // Only a null cache triggers a request, so once a document is stored the discovery URL is
        // never fetched again by this instance.
        if (this.wellknownEndpoints == null) {
            // The path is appended to baseUri as plain text, so the base should be given without a
            // trailing slash to avoid a doubled separator.
            final Request request = new Request.Builder()
                    .url(baseUri + "/.well-known/openid-configuration")
                    .get()
                    .build();
            this.wellknownEndpoints = requestUtils.fetchJsonBodyFromAuthServer(request);
        }
    }
}
