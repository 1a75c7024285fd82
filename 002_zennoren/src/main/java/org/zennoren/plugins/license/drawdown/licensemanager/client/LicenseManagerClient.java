/*
 * Posts JSON requests with a bearer token to the license manager's /sign and /checkout endpoints
 * and maps the replies onto the response records. Each call serializes the request in
 * createRequest, executes it synchronously, reads the body through responseBody and deserializes
 * it. Failures surface as unchecked RuntimeExceptions with the URL in the message, except that
 * checkout turns a 403 into a FailedEntitlementsCheckoutResponse instead of throwing.
 */
package org.zennoren.plugins.license.drawdown.licensemanager.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.graylog2.shared.utilities.StringUtils;

public class LicenseManagerClient {

    private final String signUrl;
    private final String checkoutUrl;
    private static final MediaType JSON = MediaType.parse("application/json");
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    @Inject
    public LicenseManagerClient(final OkHttpClient httpClient,
                                final ObjectMapper objectMapper,
                                @Named("license_manager_url") final URI licenseManagerUri) {
        // Derives a client that follows HTTP and HTTPS redirects; the injected client keeps its
        // own settings.
        this.httpClient = httpClient.newBuilder().followRedirects(true).followSslRedirects(true).build();
        this.objectMapper = objectMapper;
        this.signUrl = licenseManagerUri.resolve("/sign").toString();
        this.checkoutUrl = licenseManagerUri.resolve("/checkout").toString();
    }

    public LicenseManagerSignResponse sign(LicenseManagerSignRequest request, String token) {
        // try-with-resources closes the response; the status is checked before the body is read,
        // so an error body is never parsed.
        try (final Response httpResponse = httpClient.newCall(createRequest(request, token, signUrl)).execute()) {
            if (!httpResponse.isSuccessful()) {
                throw new RuntimeException(StringUtils.f("Response not successful for %s: %s", signUrl, httpResponse));
            }
            return objectMapper.readValue(responseBody(httpResponse, signUrl), LicenseManagerSignResponse.class);
        } catch (IOException e) {
            throw new RuntimeException(StringUtils.f("Exception occurred for call %s", signUrl), e);
        }
    }

    public LicenseManagerCheckoutResponse checkout(LicenseManagerCheckoutRequest request, String token) {
        try (final Response httpResponse = httpClient.newCall(createRequest(request, token, checkoutUrl)).execute()) {
            // The body is read before the status check because both the success and the 403 branch
            // deserialize it; a null body fails even on error statuses.
            final var responseBody = responseBody(httpResponse, checkoutUrl);
            if (httpResponse.isSuccessful()) {
                return objectMapper.readValue(responseBody, LicenseManagerCheckoutResponse.SuccessfulCheckoutResponse.class);
            }
            // Any status that is neither 2xx nor 403 is an error.
            if (httpResponse.code() != jakarta.ws.rs.core.Response.Status.FORBIDDEN.getStatusCode()) {
                throw new RuntimeException(StringUtils.f("Response not successful for %s: %s", checkoutUrl, httpResponse));
            }
            return objectMapper.readValue(responseBody, LicenseManagerCheckoutResponse.FailedEntitlementsCheckoutResponse.class);
        } catch (IOException e) {
            throw new RuntimeException(StringUtils.f("Exception occurred for call %s", checkoutUrl), e);
        }
    }

    /**
     * string() reads the whole body into memory and consumes it, so it is called once per
     * response.
     */
    private String responseBody(Response httpResponse, String url) throws IOException {
        final var responseBody = httpResponse.body();
        if (responseBody == null) {
            throw new RuntimeException(StringUtils.f("Response body for %s is null: %s", url, httpResponse));
        }
        return responseBody.string();
    }

    /**
     * requestBody is any object Jackson can serialize; token is sent as "Bearer <token>" in the
     * Authorization header.
     */
    private Request createRequest(Object requestBody, String token, String callUrl) {
        try {
            final String json = objectMapper.writeValueAsString(requestBody);
            return new Request.Builder()
                    .addHeader("Authorization", "Bearer " + token)
                    .post(RequestBody.create(json, JSON))
                    .url(callUrl)
                    .build();
        } catch (JsonProcessingException e) {
            throw new RuntimeException(StringUtils.f("Could not create json for %s request", callUrl), e);
        }
    }
}
