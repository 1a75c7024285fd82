/*
 * Builds Symantec SES clients and checks tokens through them. getClient normalizes the URL and
 * gives the client both a management API at that base and the base itself for full request URLs.
 * checkCredentials logs in once and maps any failure to a 400.
 */
package org.zennoren.enterprise.integrations.symantecses.external;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.io.IOException;

import org.zennoren.enterprise.integrations.services.HTTPClientBuilder;

/** Builds Symantec Endpoint Security clients for the configured API URL. */
public class SymantecSESClientFactory {
    public static final String DEFAULT_BASE_URL = "https://api.sep.securitycloud.symantec.com/";

    private final HTTPClientBuilder clientBuilder;

    @Inject
    public SymantecSESClientFactory(HTTPClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    public SymantecSESClient getClient(String baseUrl, String oauthToken) {
        // A null or blank URL selects the default. In either case a missing trailing slash is
        // added, so a URL ending in api becomes api/ and TOKEN_PATH appends beneath it.
        String base = baseUrl == null || baseUrl.isBlank() ? DEFAULT_BASE_URL : baseUrl;
        base = base.endsWith("/") ? base : base + "/";
        return new SymantecSESClient(clientBuilder.getManagementApi(base, false), base, oauthToken);
    }

    public String checkCredentials(String baseUrl, String oauthToken) {
        try {
            getClient(baseUrl, oauthToken).login();
        } catch (IOException | RuntimeException e) {
            throw new BadRequestException(e.getMessage());
        }
        return "{\"result\":\"valid\"}";
    }
}
