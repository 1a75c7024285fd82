/*
 * Builds CrowdStrikeClient instances and checks credentials, sharing one injected OkHttpClient and
 * ObjectMapper across them. create wires a Retrofit proxy of RawCrowdStrikeManagementApi to the
 * given base URL and hands it to a new client. checkCredentials instead posts the form directly
 * through OkHttp, without the client's retry handling. buildAuthBody is also used by the client's
 * token manager, so both send the same form.
 */
package org.zennoren.enterprise.integrations.crowdstrike.external;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.graylog2.plugin.InputFailureRecorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class CrowdStrikeClientFactory {
    private static final Logger LOG = LoggerFactory.getLogger(CrowdStrikeClientFactory.class);

    private final ObjectMapper objectMapper;
    private final OkHttpClient okHttpClient;

    @Inject
    public CrowdStrikeClientFactory(final ObjectMapper objectMapper,
                                    final OkHttpClient okHttpClient
    ) {
        this.objectMapper = objectMapper;
        this.okHttpClient = okHttpClient;
    }

    /**
     * Attempts to Authenticate using the given parameters and determine if the credentials are valid.
     *
     * @param clientId     The client id used with auth requests.
     * @param clientSecret The client secret used with auth requests.
     * @return A JSON string indicating that the credentials are valid.
     * @throws Exception when unsuccessful request to authenticate.
     */
    public String checkCredentials(
            String clientId,
            String clientSecret,
            String clientBaseUrl) throws Exception {

        final Request request = new Request.Builder()
                .url(clientBaseUrl + "/oauth2/token")
                .post(CrowdStrikeClientFactory.buildAuthBody(clientId, clientSecret))
                .build();

        // Only the status matters: any 2xx means the credentials were accepted, and the body is
        // ignored. Try-with-resources closes the response.
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // Non-2xx statuses surface as BadRequestException carrying the HTTP reason phrase.
                throw new BadRequestException(response.message());
            }
        }
        return "{\"result\":\"valid\"}";
    }


    public CrowdStrikeClient create(String clientId,
                        String clientSecret,
                        String clientBaseUrl,
                        boolean enableRetries,
                        InputFailureRecorder inputFailureRecorder
    ) {
        LOG.debug("Creating new CrowdStrike client for Client ID [{}]", clientId);

        // Converter order matters: Retrofit asks the scalars converter first, which handles String
        // and primitive types, and falls back to Jackson for types such as JsonNode. Relative
        // paths such as oauth2/token resolve against the base URL, which Retrofit requires to end
        // with a slash.
        final Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(clientBaseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build();

        final RawCrowdStrikeManagementApi rawApi = retrofit.create(RawCrowdStrikeManagementApi.class);
        return new CrowdStrikeClient(
                clientId, clientSecret, rawApi, enableRetries, inputFailureRecorder);
    }

    /**
     * Form-encoded client_id and client_secret body for the oauth2/token endpoint.
     */
    static FormBody buildAuthBody(String clientId, String clientSecret) {
        return new FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .build();
    }

}
