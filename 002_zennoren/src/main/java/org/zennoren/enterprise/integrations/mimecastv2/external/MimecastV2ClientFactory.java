/*
 * Builds a new MimecastApi on every call from the shared HTTP client builder, aimed at the
 * configured base URL or at MimecastV2Property.BASE_URL. The api is either wrapped in a
 * MimecastV2Client for polling or used for a single token request that checks credentials.
 */
package org.zennoren.enterprise.integrations.mimecastv2.external;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.BadRequestException;

import java.io.IOException;

import org.zennoren.enterprise.integrations.mimecastv2.api.MimecastApi;
import org.zennoren.enterprise.integrations.mimecastv2.external.model.MimecastV2Property;
import org.zennoren.enterprise.integrations.services.HTTPClientBuilder;
import org.graylog2.plugin.InputFailureRecorder;

import retrofit2.Response;

/** Builds Mimecast API 2.0 clients and checks API application credentials. */
public class MimecastV2ClientFactory {
    /** The setting that points the inputs at another API host; Mimecast's by default. */
    public static final String BASE_URL_SETTING = "mimecast_v2_api_url";

    private final HTTPClientBuilder clientBuilder;
    /**
     * Null unless setBaseUrl receives a non-blank value; once set, it ends in exactly one slash.
     */
    private String baseUrl;

    @Inject
    public MimecastV2ClientFactory(HTTPClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    @com.google.inject.Inject(optional = true)
    void setBaseUrl(@Named(BASE_URL_SETTING) String baseUrl) {
        // Trims, strips trailing slashes and adds one back: "  host/api//  " becomes "host/api/",
        // so relative request paths resolve under it.
        this.baseUrl = baseUrl == null || baseUrl.isBlank() ? null : baseUrl.trim().replaceAll("/+$", "") + "/";
    }

    private MimecastApi api() {
        return clientBuilder.getManagementApi(baseUrl == null ? MimecastV2Property.BASE_URL + "/" : baseUrl, false, MimecastApi.class);
    }

    public MimecastV2Client getClient(String clientId, String clientSecret, boolean enableRetries, InputFailureRecorder failureRecorder) {
        return new MimecastV2Client(api(), clientId, clientSecret, enableRetries, failureRecorder);
    }

    public String checkCredentials(String clientId, String clientSecret) {
        final Response<JsonNode> response;
        try {
            // Synchronous call, so the REST request waits for Mimecast's answer.
            response = api().getMimecastToken(MimecastV2Property.TOKEN_PATH, clientId, clientSecret, "client_credentials").execute();
        } catch (IOException e) {
            // A network failure becomes a 400 carrying the I/O message.
            throw new BadRequestException("Unable to reach Mimecast: " + e.getMessage());
        }
        if (response.isSuccessful()) {
            return MimecastV2Property.VALID_RESULT;
        }
        // Any non-2xx answer, for example 401, becomes a 400 carrying Mimecast's status code and
        // reason.
        throw new BadRequestException("Mimecast refused the credentials: " + response.code() + " " + response.message());
    }
}
