/*
 * Creates SophosClient instances. A null or blank token or whoami URL is replaced with the public
 * Sophos default, and the HTTP API is built on the token URL's scheme and host. checkCredentials
 * connects a fresh client and turns any failure into a 400 response.
 */
package org.zennoren.enterprise.integrations.sophos.external;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.io.IOException;

import org.zennoren.enterprise.integrations.services.HTTPClientBuilder;

/** Builds Sophos Central clients; the token and whoami URLs come from the input's settings. */
public class SophosClientFactory {
    public static final String DEFAULT_TOKEN_URL = "https://id.sophos.com/api/v2/oauth2/token";
    public static final String DEFAULT_WHOAMI_URL = "https://api.central.sophos.com/whoami/v1";

    private final HTTPClientBuilder clientBuilder;

    @Inject
    public SophosClientFactory(HTTPClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    public SophosClient getClient(String tokenUrl, String whoamiUrl, String clientId, String clientSecret) {
        final String token = tokenUrl == null || tokenUrl.isBlank() ? DEFAULT_TOKEN_URL : tokenUrl;
        final String whoami = whoamiUrl == null || whoamiUrl.isBlank() ? DEFAULT_WHOAMI_URL : whoamiUrl;
        // The API base is the scheme and authority of the token URL, so a token URL with the path
        // /api/v2/oauth2/token gives a base ending at the host followed by a slash.
        return new SophosClient(clientBuilder.getManagementApi(baseOf(token), false), token, whoami, clientId, clientSecret);
    }

    public String checkCredentials(String tokenUrl, String whoamiUrl, String clientId, String clientSecret) {
        try {
            getClient(tokenUrl, whoamiUrl, clientId, clientSecret).connect();
        } catch (IOException | RuntimeException e) {
            throw new BadRequestException(e.getMessage());
        }
        return "{\"result\":\"valid\"}";
    }

    private static String baseOf(String url) {
        final java.net.URI uri = java.net.URI.create(url);
        return uri.getScheme() + "://" + uri.getAuthority() + "/";
    }
}
