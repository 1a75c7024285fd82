/*
 * Sends authenticated HTTP calls to the AI proxy service, whose injected base URL is prefixed to
 * each method's path. Each call first fetches a bearer token through getAuthToken, which throws
 * before any network call when no license token exists. postRequest is the main path: it runs the
 * call through a retryer from AIProxyCallsRetryerBuilder, then maps proxy status codes to JAX-RS
 * or plugin exceptions. request builds on postRequest for the deprecated Llama 3 endpoint, while
 * getRequest and putEmptyRequest make single calls with no retry.
 */
package org.zennoren.plugins.aiservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rholder.retry.RetryException;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.zennoren.plugins.aiservice.response.BedrockResponse;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.securityapp.exceptions.RequestEntityTooLargeException;
import org.zennoren.plugins.securityapp.exceptions.TooManyRequestsException;
import org.zennoren.plugins.views.search.errors.PermissionException;
import org.graylog2.plugin.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AIProxyClient {
    private static final Logger LOG = LoggerFactory.getLogger(AIProxyClient.class);
    /**
     * Appended to serviceUrl by plain string concatenation, with no separator added.
     */
    private static final String LLAMA3_INVOKE = "dev/llama3/invoke";
    private static final String USERNAME_HEADER = "X-Graylog-Username";
    private final OkHttpClient httpClient;
    private final String serviceUrl;
    private final LicenseManager licenseManager;
    private final ObjectMapper objectMapper;
    private final AIProxyCallsRetryerBuilder aiProxyCallsRetryerBuilder;
    /**
     * The server version is read once per instance; putEmptyRequest sends only its major and minor
     * parts.
     */
    private final com.github.zafarkhaja.semver.Version version = Version.CURRENT_CLASSPATH.getVersion();
    private static final MediaType CONTENT_TYPE = MediaType.parse("application/json");

    @Inject
    public AIProxyClient(OkHttpClient httpClient,
                         ObjectMapper objectMapper,
                         AIProxyCallsRetryerBuilder aiProxyCallsRetryerBuilder,
                         @Named("security_app_ai_proxy_url") String serviceUrl,
                         LicenseManager licenseManager) {
        this.objectMapper = objectMapper;
        this.aiProxyCallsRetryerBuilder = aiProxyCallsRetryerBuilder;
        // Derives a client from the injected one with 60s read and connect timeouts, leaving the
        // injected client unchanged. A timeout surfaces as an IOException, which only
        // postRequest's retryer retries.
        this.httpClient = httpClient
                .newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        this.serviceUrl = serviceUrl;
        this.licenseManager = licenseManager;
    }

    @Deprecated
    public record BedrockRequest(@JsonProperty("prompt") String prompt,
                                 @JsonProperty("max_gen_len") Integer maxGenLength,
                                 @JsonProperty("temperature") Float temperature,
                                 @JsonProperty("top_p") Float topP) { }

    /**
     * Serializes the request to JSON, posts it with no username header and decodes the reply body.
     * A body that fails to decode is logged and yields an empty Optional rather than an exception,
     * as does a reply with no body.
     */
    @Deprecated
    public Optional<BedrockResponse> request(BedrockRequest bedrockRequest) throws IOException, ExecutionException, RetryException {
        final var body = objectMapper.writeValueAsBytes(bedrockRequest);
        return postRequest(LLAMA3_INVOKE, null, body)
                .flatMap(res -> {
                            try {
                                return Optional.of(objectMapper.readValue(res, BedrockResponse.class));
                            } catch (IOException e) {
                                LOG.error("Could not decode response: " + e.getMessage(), e);
                                return Optional.empty();
                            }
                        }
                );
    }

    /**
     * Makes a single GET with no retry and checks the reply in order. A 401 becomes a 402 Payment
     * Required error, a missing body becomes a NotFoundException carrying errorMsg, and a 429
     * becomes a TooManyRequestsException with the body text. Every other status, 2xx or not,
     * returns the body text.
     */
    public String getRequest(String url, String errorMsg) throws IOException {
        Request request = new Request.Builder().url(serviceUrl + url)
                .addHeader("Authorization", "Bearer " + getAuthToken())
                .addHeader("accept", "application/json")
                .get().build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (response.code() == jakarta.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode()) {
                throw new ClientErrorException("Your License is not valid.", jakarta.ws.rs.core.Response.Status.PAYMENT_REQUIRED);
            }
            if (response.body() == null) {
                throw new NotFoundException(errorMsg);
            }
            if (response.code() == jakarta.ws.rs.core.Response.Status.TOO_MANY_REQUESTS.getStatusCode()) {
                throw new TooManyRequestsException(response.body().string());
            }
            return response.body().string();
        }
    }

    /**
     * Sends a PUT with an empty body plus the server's major.minor version, for example "6.1" for
     * version 6.1.3. It returns the raw status code without mapping it to exceptions, and
     * try-with-resources closes the response.
     */
    public int putEmptyRequest(String url) throws IOException {
        Request request = new Request.Builder().url(serviceUrl + url)
                .addHeader("Authorization", "Bearer " + getAuthToken())
                .addHeader("accept", "application/json")
                .addHeader("X-Graylog-Server-Version", version.majorVersion() + "." + version.minorVersion())
                .put(RequestBody.create(new byte[]{})).build();

        try (Response response = httpClient.newCall(request).execute()) {
            return response.code();
        }
    }

    /**
     * Posts body to serviceUrl plus url with retries and returns the reply text, or an empty
     * Optional when the reply has no body. The token is fetched once, so every retry reuses it.
     */
    public Optional<String> postRequest(String url, String username, byte[] body) throws IOException, ExecutionException, RetryException {
        final String authToken = getAuthToken();
        Request.Builder requestBuilder = new Request.Builder().url(serviceUrl + url)
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader("Accept", "application/json")
                .post(RequestBody.create(body, CONTENT_TYPE));

        // A null or empty username sends no username header at all.
        if (username != null && !username.isEmpty()) {
            requestBuilder = requestBuilder.addHeader(USERNAME_HEADER, username);
        }

        final var request = requestBuilder.build();

        // If 503 or IOException persists past the last attempt, the retryer throws RetryException,
        // so a 503 never reaches the checks below. Other callable failures arrive wrapped in
        // ExecutionException. A 503 is closed at once, as nothing reads it.
        try (final var response = aiProxyCallsRetryerBuilder.buildRetryer().call(() -> {
            final var attempt = httpClient.newCall(request).execute();
            if (attempt.code() == 503) {
                attempt.close();
            }
            return attempt;
        })) {
            // Maps the status that survives the retries: 401 becomes 402 Payment Required, 403 a
            // PermissionException, 429 and 413 carry the reply text or an empty string, and 422 a
            // BadRequestException. Any other status, including other errors, falls through and
            // returns its body.
            if (response.code() == jakarta.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode()) {
                throw new ClientErrorException("Your License is not valid.", jakarta.ws.rs.core.Response.Status.PAYMENT_REQUIRED);
            }
            if (response.code() == jakarta.ws.rs.core.Response.Status.FORBIDDEN.getStatusCode()) {
                throw new PermissionException("Terms and conditions have not been accepted");
            }
            if (response.code() == jakarta.ws.rs.core.Response.Status.TOO_MANY_REQUESTS.getStatusCode()) {
                throw new TooManyRequestsException(response.body() != null ? response.body().string() : "");
            }
            if (response.code() == jakarta.ws.rs.core.Response.Status.REQUEST_ENTITY_TOO_LARGE.getStatusCode()) {
                throw new RequestEntityTooLargeException(response.body() != null ? response.body().string() : "");
            }
            if (response.code() == 422) {
                throw new BadRequestException("Unprocessable content of the request, investigation does not contain sufficient number of logs.");
            }
            return response.body() != null
                    ? Optional.of(response.body().string())
                    : Optional.empty();
        }
    }

    /**
     * Prefers the security license token and falls back to the enterprise one. With neither
     * present it throws a 402 ClientErrorException, which stops postRequest, getRequest and
     * putEmptyRequest before any request is built.
     */
    String getAuthToken() {
        return licenseManager.getToken(LicenseConstants.LICENSE_SECURITY_URI)
                .or(() -> licenseManager.getToken(LicenseConstants.LICENSE_ENTERPRISE_URI))
                .orElseThrow(() -> new ClientErrorException("License needed.", jakarta.ws.rs.core.Response.Status.PAYMENT_REQUIRED));
    }
}
