/*
 * Checks Mimecast credentials with one signed call and creates MimecastClient instances for
 * inputs. Both the check and the clients sign requests through MimecastUtils with a fresh GUID and
 * a date in DATE_FORMAT. They also send through the same RawManagementApi method, getMimecastLogs.
 */
package org.zennoren.enterprise.integrations.mimecast.external;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.util.UUID;

import org.zennoren.enterprise.integrations.mimecast.external.model.MimecastConfigRequest;
import org.zennoren.enterprise.integrations.mimecast.external.model.MimecastUtils;
import org.zennoren.enterprise.integrations.services.HTTPClientBuilder;
import org.zennoren.enterprise.integrations.services.RawManagementApi;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.Tools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class MimecastClientFactory {
    private static final Logger LOG = LoggerFactory.getLogger(MimecastClientFactory.class);


    /**
     * Also used by MimecastClient for its request date. It yields day name, day, month name, year,
     * time and zone name.
     */
    public static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";

    private final HTTPClientBuilder clientBuilder;

    @Inject
    public MimecastClientFactory(HTTPClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    /**
     * Tries to access an account get call to ensure that credentials supplied are valid.
     */
    public String checkCredentials(
            String baseUrl,
            String accessKey,
            String secretKey,
            String appId,
            String appKey
    ) throws Exception  {
        LOG.debug("Validating Mimecast credentials");

        RawManagementApi rawManagementApi = clientBuilder.getManagementApi(baseUrl, false);

        String url = baseUrl.concat("/api/account/get-account");
        String guid = UUID.randomUUID().toString();
        String date = Tools.nowUTC().toString(DATE_FORMAT);
        // The signature covers only the path, while the request goes to the base URL joined with
        // that same path.
        String signature = MimecastUtils.generateSignature("/api/account/get-account", guid, date, secretKey, appKey);
        String authorizationToken = MimecastUtils.generateAuthorizationToken(accessKey, signature);

        String postBody = "{\n" +
                " \"data\": [\n" +
                " ]\n" +
                "}";

        // Executed directly and only once, without RetrofitHTTPCall or a failure recorder, so a
        // transport error leaves as the call's own exception.
        Response<JsonNode> response = rawManagementApi.getMimecastLogs(
                url,
                authorizationToken,
                guid,
                appId,
                date,
                postBody
        ).execute();


        // A 2xx reply can still report errors in its fail node. A fail node that is absent or
        // empty counts as valid credentials.
        if (response.isSuccessful()) {
            JsonNode failJsonNode = response.body().path("fail");

            if (failJsonNode.isEmpty()) {
                return "{\"result\":\"valid\"}";
            } else {
                String errorMessage = MimecastUtils.extractErrorMessage(response.body());
                throw new BadRequestException(errorMessage);
            }
        } else {
            // For a non-2xx reply, the HTTP status message becomes the BadRequestException text.
            throw new BadRequestException(response.message());
        }
    }

    public MimecastClient getClient(RawManagementApi rawManagementApi, MimecastConfigRequest configRequest, boolean enableRetries, InputFailureRecorder inputFailureRecorder) {
        return new MimecastClient(rawManagementApi, configRequest, enableRetries, inputFailureRecorder);
    }
}
