/*
 * Turns an input's settings into a GraphClient, putting the public Graph and sign-in hosts in
 * place of null or blank URLs, and checks credentials by asking for a single token.
 */
package org.zennoren.enterprise.integrations.microsoftgraph.external;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.io.IOException;

import okhttp3.OkHttpClient;

/** Builds Microsoft Graph clients; the Graph and sign-in URLs come from the input's settings. */
public class GraphClientFactory {
    public static final String DEFAULT_GRAPH_URL = "https://graph.microsoft.com";
    /**
     * The trailing slash matters: GraphClient compares the sign-in URL to this exact string to
     * decide on instance discovery, so the same host typed without the slash counts as a host of
     * its own.
     */
    public static final String DEFAULT_LOGIN_URL = "https://login.microsoftonline.com/";

    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    @Inject
    public GraphClientFactory(OkHttpClient httpClient, ObjectMapper objectMapper) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    public GraphClient getClient(String graphUrl, String loginUrl, String tenantId, String clientId, String clientSecret) throws IOException {
        return new GraphClient(httpClient, objectMapper, graphUrl == null || graphUrl.isBlank() ? DEFAULT_GRAPH_URL : graphUrl,
                loginUrl == null || loginUrl.isBlank() ? DEFAULT_LOGIN_URL : loginUrl, tenantId, clientId, clientSecret);
    }

    /**
     * Any failure while building the client or getting the token becomes a 400 carrying that
     * failure's message; on success the reply is a fixed JSON body.
     */
    public String checkCredentials(String graphUrl, String loginUrl, String tenantId, String clientId, String clientSecret) {
        try {
            getClient(graphUrl, loginUrl, tenantId, clientId, clientSecret).accessToken();
        } catch (IOException | RuntimeException e) {
            throw new BadRequestException(e.getMessage());
        }
        return "{\"result\":\"valid\"}";
    }
}
