/*
 * Turns the URLs and credentials from an input's settings, or from a credentials check, into an
 * O365Client. Every client shares one OkHttp client and one ObjectMapper, and a null or blank URL
 * is replaced by its default. checkCredentials makes a real subscription call and turns any
 * failure into a 400 for the REST layer.
 */
package org.zennoren.enterprise.integrations.office365.external;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;

/** Builds Office 365 clients for a tenant; the API and sign-in URLs come from the input's settings. */
public class O365ClientFactory {
    public static final String DEFAULT_BASE_URL = "https://manage.office.com";
    public static final String DEFAULT_LOGIN_URL = "https://login.microsoftonline.com/";

    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    @Inject
    public O365ClientFactory(OkHttpClient httpClient, ObjectMapper objectMapper) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    public O365Client getClient(String baseUrl, String loginUrl, String tenantId, String clientId, String clientSecret) throws IOException {
        // Blank means empty or only whitespace. The login default keeps its trailing slash,
        // because O365Client turns on instance discovery only for that exact string.
        return new O365Client(httpClient, objectMapper, baseUrl == null || baseUrl.isBlank() ? DEFAULT_BASE_URL : baseUrl,
                loginUrl == null || loginUrl.isBlank() ? DEFAULT_LOGIN_URL : loginUrl, tenantId, clientId, clientSecret);
    }

    /** Valid when the tenant grants a token and the General subscription can be started. */
    public String checkCredentials(String baseUrl, String loginUrl, String tenantId, String clientId, String clientSecret) {
        try {
            getClient(baseUrl, loginUrl, tenantId, clientId, clientSecret).startSubscription(O365ContentType.GENERAL);
        } catch (IOException | RuntimeException e) {
            // The message, which names the failing step or status, becomes the 400 reply; the
            // exception itself is not passed on.
            throw new BadRequestException(e.getMessage());
        }
        // A fixed JSON text, returned as the String body.
        return "{\"result\":\"valid\"}";
    }
}
