/*
 * Checks an API token against an endpoint and creates OnePasswordClient instances.
 * checkCredentials builds a Retrofit API for the endpoint, calls introspect synchronously and
 * returns the fixed valid-result JSON on status 200. Any other status ends in a
 * BadRequestException whose message carries the status and the error text. getClient only wraps
 * the given API and settings in a new client.
 */
package org.zennoren.enterprise.integrations.onepassword.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.net.MalformedURLException;

import okhttp3.ResponseBody;

import org.zennoren.enterprise.integrations.onepassword.external.model.OnePasswordProperty;
import org.zennoren.enterprise.integrations.services.HTTPClientBuilder;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.shared.bindings.providers.ObjectMapperProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class OnePasswordClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(OnePasswordClientFactory.class);
    private final HTTPClientBuilder clientBuilder;
    /**
     * Used only to parse error bodies in checkCredentials.
     */
    private final ObjectMapper mapper = new ObjectMapperProvider().get();

    @Inject
    public OnePasswordClientFactory(HTTPClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    /**
     * Only status 200 counts as valid, so any other 2xx also throws. IOException from the call or
     * from parsing propagates to the caller.
     */
    public String checkCredentials(String apiToken, String endPoint) throws IOException {

        String token = OnePasswordProperty.BEARER_STRING + apiToken;
        final OnePasswordApi rawManagementApi = clientBuilder.getManagementApi(endPoint, false, OnePasswordApi.class);
        Response<JsonNode> response = rawManagementApi.introspect(token).execute();

        if (response.code() == 200) {
            return OnePasswordProperty.VALID_RESULT;
        } else {
            // The error body is closed by try-with-resources even though the block always ends by
            // throwing.
            try (final ResponseBody errorBody = response.errorBody()) {
                String errorMessage;

                if (errorBody == null) {
                    errorMessage = "Failed with status code: " + response.code();
                } else {
                    JsonNode jsonNode = mapper.readTree(errorBody.string());
                    // path() returns missing nodes instead of null. So for a 401 with body
                    // {"Error":{"Message":"bad"}} the message is "401:bad", and with no such
                    // fields it is "401:".
                    errorMessage = response.code() + ":" + jsonNode.path("Error").path("Message").asText();
                }

                LOG.error("Invalid API Token {}", errorMessage);
                throw new BadRequestException(errorMessage);
            }
        }
    }

    /**
     * endPoint becomes the client's baseUrl, which is joined directly to a content type path, so
     * it must end with "/".
     */
    public OnePasswordClient getClient(OnePasswordApi rawManagementApi,
                                       String apiToken,
                                       String endPoint,
                                       InputFailureRecorder inputFailureRecorder) throws MalformedURLException {

        LOG.debug("Creating new OnePassword client");
        return new OnePasswordClient(rawManagementApi, apiToken, endPoint, inputFailureRecorder);
    }
}
