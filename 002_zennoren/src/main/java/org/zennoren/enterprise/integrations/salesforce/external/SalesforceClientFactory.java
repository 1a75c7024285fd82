/*
 * Creates the Retrofit management API for an org's base URL and builds SalesforceClient instances
 * on it, all sharing one injected OkHttpClient. getClient gives each client its credentials,
 * input, retry switch and failure recorder, with a one-hour token lifetime. checkCredentials uses
 * the same API to request a client-credentials token and turns every outcome other than a granted
 * token into a 400.
 */
package org.zennoren.enterprise.integrations.salesforce.external;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.zennoren.enterprise.integrations.salesforce.SalesforceInput;
import org.zennoren.enterprise.integrations.services.ErrorUtil;
import org.zennoren.enterprise.integrations.services.HTTPClientBuilder;
import org.graylog2.plugin.InputFailureRecorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/** Builds Salesforce clients for an org's base URL (e.g. https://example.my.salesforce.com). */
public class SalesforceClientFactory {
    private static final Logger LOG = LoggerFactory.getLogger(SalesforceClientFactory.class);
    public static final String VALID_RESULT = "{\"result\":\"valid\"}";
    /** Hours a Salesforce access token is used before a new one is requested. */
    public static final int ACCESS_TOKEN_EXPIRES_IN_HOURS = 1;

    private final HTTPClientBuilder clientBuilder;
    private final OkHttpClient okHttpClient;

    @Inject
    public SalesforceClientFactory(HTTPClientBuilder clientBuilder, OkHttpClient okHttpClient) {
        this.clientBuilder = clientBuilder;
        this.okHttpClient = okHttpClient;
    }

    public RawSalesforceManagementApi getManagementApi(String baseUrl) {
        // Retrofit needs a base URL that ends in a slash, so one is appended when missing. A new
        // Retrofit instance is built on every call.
        return clientBuilder.getRetrofitBuilder(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/").client(okHttpClient).build()
                .create(RawSalesforceManagementApi.class);
    }

    public SalesforceClient getClient(String baseUrl, String clientId, String clientSecret, SalesforceInput input,
                                      boolean enableRetries, InputFailureRecorder inputFailureRecorder) {
        LOG.debug("Creating new Salesforce client for [{}]", baseUrl);
        // Each call returns a new client, and nothing is cached here.
        return new SalesforceClient(clientId, clientSecret, getManagementApi(baseUrl), input, enableRetries,
                inputFailureRecorder, ACCESS_TOKEN_EXPIRES_IN_HOURS);
    }

    /** VALID_RESULT when the org grants a token for the client credentials; otherwise a 400 with the reason. */
    public String checkCredentials(String baseUrl, String clientId, String clientSecret) {
        final Response<JsonNode> response;
        try {
            response = getManagementApi(baseUrl).authenticate(clientId, clientSecret, "client_credentials").execute();
        } catch (IOException | IllegalArgumentException e) {
            throw new BadRequestException("Unable to reach Salesforce: " + e.getMessage());
        }
        // Success needs a 2xx status, a body, and a non-null access_token in that body. A
        // successful status whose body has no token goes down the refusal path.
        if (response.isSuccessful() && response.body() != null && response.body().hasNonNull("access_token")) {
            return VALID_RESULT;
        }
        final String error;
        try {
            error = ErrorUtil.getError(response.errorBody());
        } catch (Exception e) {
            throw new BadRequestException("Salesforce refused the credentials: " + response.code());
        }
        throw new BadRequestException("Salesforce refused the credentials: " + response.code() + " " + error);
    }
}
