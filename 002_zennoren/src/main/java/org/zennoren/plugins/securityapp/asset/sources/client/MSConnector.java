/*
 * Base for connectors that read Microsoft APIs over HTTP with OkHttp and Jackson. A subclass
 * builds its first GET with buildRequest, which fetches a new client-credentials token for the
 * given scope and can ask for the largest page. fetchAllPages or fetchResponse then send it and
 * map each JSON reply onto an MSResponse type. The client secret is kept encrypted and decrypted
 * only when a token is requested. Failures of the token call, of HTTP and error objects in replies
 * all come out as IOException.
 */
package org.zennoren.plugins.securityapp.asset.sources.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.graylog2.security.encryption.EncryptedValueService;
import org.zennoren.plugins.securityapp.asset.sources.client.msgraph.MSTokenResponse;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Calls Microsoft APIs with an app-only token (OAuth 2.0 client credentials) of the configured
 * tenant, and follows "@odata.nextLink" through paged listings.
 */
public abstract class MSConnector {
    /**
     * The largest page size the listings accept; fewer pages mean fewer calls.
     */
    private static final int PAGE_SIZE = 999;

    private final OkHttpClient okHttpClient;
    private final ObjectMapper objectMapper;
    private final EncryptedValueService encryptedValueService;

    protected MSConnector(OkHttpClient okHttpClient, ObjectMapper objectMapper, EncryptedValueService encryptedValueService) {
        this.okHttpClient = okHttpClient;
        this.objectMapper = objectMapper;
        this.encryptedValueService = encryptedValueService;
    }

    /**
     * A GET of the url with a bearer token for the scope. A paged listing asks for the largest page.
     */
    protected Request buildRequest(MSConnectorConfig config, String url, String scope, boolean paged) throws IOException {
        // Example: "…/users" becomes "…/users?$top=999", and "…/users?$select=id" becomes
        // "…/users?$select=id&$top=999".
        final String pagedUrl = paged ? url + (url.contains("?") ? "&" : "?") + "$top=" + PAGE_SIZE : url;
        // Each call fetches a new token, so building a request costs one token round trip before
        // the request itself is sent.
        return new Request.Builder()
                .url(pagedUrl)
                .header("Authorization", "Bearer " + fetchToken(config, scope))
                .get()
                .build();
    }

    /**
     * Every page of a listing, in order; later pages are requested with the first request's token.
     */
    protected <T extends MSResponse> List<T> fetchAllPages(Request firstRequest, Class<T> responseType) throws IOException {
        final List<T> pages = new ArrayList<>();
        Request request = firstRequest;
        // Stops at the first page without a next link. Each next link is used as given, so $top is
        // not appended again.
        while (request != null) {
            final T page = fetchResponse(request, responseType);
            pages.add(page);
            request = page.nextLink() == null ? null : firstRequest.newBuilder().url(page.nextLink()).build();
        }
        return pages;
    }

    /**
     * One reply; an HTTP error or an error object in the reply fails with its message.
     */
    protected <T extends MSResponse> T fetchResponse(Request request, Class<T> responseType) throws IOException {
        try (Response response = okHttpClient.newCall(request).execute()) {
            final String body = readBody(response);
            // An empty body yields no reply, which is reported below with the HTTP code.
            final T reply = body.isEmpty() ? null : objectMapper.readValue(body, responseType);
            // The error object is checked before the status, so the API's own message is reported
            // instead of the raw body.
            if (reply != null && reply.error() != null) {
                throw new IOException(f("Request to [%s] failed: %s", request.url(), reply.error().message()));
            }
            if (!response.isSuccessful() || reply == null) {
                throw new IOException(f("Request to [%s] failed (HTTP %d): %s", request.url(), response.code(), body));
            }
            return reply;
        }
    }

    private String fetchToken(MSConnectorConfig config, String scope) throws IOException {
        final String clientSecret = encryptedValueService.decrypt(config.clientSecret());
        // Fails before any network call when there is no usable secret.
        if (clientSecret == null || clientSecret.isEmpty()) {
            throw new IOException("Client secret is not configured or could not be decrypted");
        }
        final Request tokenRequest = new Request.Builder()
                .url(config.deploymentType().tokenUri(config.tenantId()))
                .post(new FormBody.Builder()
                        .add("grant_type", "client_credentials")
                        .add("client_id", config.clientId())
                        .add("client_secret", clientSecret)
                        .add("scope", scope)
                        .build())
                .build();
        try (Response response = okHttpClient.newCall(tokenRequest).execute()) {
            final String body = readBody(response);
            final MSTokenResponse token = body.isEmpty() ? null : objectMapper.readValue(body, MSTokenResponse.class);
            // A reply without a token fails, and its error description is preferred over the raw
            // body in the message.
            if (token == null || token.token() == null) {
                throw new IOException(f("Failed to retrieve access token (HTTP %d): %s", response.code(),
                        token != null && token.errorDescription() != null ? token.errorDescription() : body));
            }
            return token.token();
        }
    }

    private static String readBody(Response response) throws IOException {
        final ResponseBody body = response.body();
        // A missing body reads as an empty string, which both callers treat as no reply.
        return body == null ? "" : body.string();
    }
}
