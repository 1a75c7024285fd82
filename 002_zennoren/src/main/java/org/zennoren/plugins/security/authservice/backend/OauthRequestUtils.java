/*
 * Runs auth-server HTTP calls on the shared OkHttpClient and builds the client-credentials Basic
 * header from the decrypted secret. The layers stack: fetchJsonBodyFromAuthServer reads through
 * fetchResponseBodyFromAuthServer, which reads through fetchResponseFromAuthServer. The upper two
 * turn failures into null or an empty string, while the lowest rethrows.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.security.AuthenticationServiceUnavailableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OauthRequestUtils {
    private static final Logger log = LoggerFactory.getLogger(OauthRequestUtils.class);

    private final OkHttpClient httpClient;
    private final EncryptedValueService encryptedValueService;
    private final ObjectMapper objectMapper;


    public OauthRequestUtils(OkHttpClient httpClient, EncryptedValueService encryptedValueService, ObjectMapper objectMapper) {
        this.httpClient = httpClient;
        this.encryptedValueService = encryptedValueService;
        this.objectMapper = objectMapper;
    }

    @Nullable
    public JsonNode fetchJsonBodyFromAuthServer(Request request) {
        String body = fetchResponseBodyFromAuthServer(request);
        JsonNode jsonBody = null;
        if (!body.isEmpty()) {
            try {
                jsonBody = objectMapper.readTree(body);
            } catch (IOException e) {
                log.error("Unable to parse JSON response from auth server");
            }
        }
        return jsonBody;
    }

    /**
     * Returns an empty string for a non-2xx status, a missing body or an IOException while
     * reading; try-with-resources closes the response.
     */
    protected String fetchResponseBodyFromAuthServer(Request request) {
        String body = "";
        try (Response response = fetchResponseFromAuthServer(request)) {
            if (response.isSuccessful() && response.body() != null) {
                body = response.body().string();
            }
        } catch (IOException e) {
            log.error(e.toString());
        }
        return body;
    }

    /**
     * Non-2xx responses are logged but still returned, and the caller must close them. Any
     * exception while executing is rethrown as AuthenticationServiceUnavailableException.
     */
    protected Response fetchResponseFromAuthServer(Request request) {
        try {
            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                log.debug("Auth server responded with {} {}", response.code(), response.message());
            } else {
                log.error("Error attempting to fetch data from auth server. Got: {} {}", response.code(), response.message());
            }
            return response;

        } catch (Exception e) {
            log.error("Unable to fetch data from auth server.", e);
            throw new AuthenticationServiceUnavailableException(e);
        }
    }

    /**
     * The secret is decrypted on every call. For client ID "app" and secret "s", the value is
     * "Basic YXBwOnM=".
     */
    protected String getBasicAuthHeaderValue(OauthAuthServiceBackendConfig config) {
        // Auth header uses "Basic" auth with "clientId:clientSecret" encoded in Base64.
        final String credentials = config.clientId() + ":" + encryptedValueService.decrypt(config.clientSecret());
        return "Basic " + Base64.encode(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
