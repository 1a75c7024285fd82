/*
 * Reads one kind of Microsoft Graph log for one tenant and one time window. The constructor builds
 * an MSAL confidential client from the client secret and a tenant authority. fetch first asks
 * accessToken for an application token scoped to the Graph host, then requests the log path with a
 * $filter on the type's time property. It follows @odata.nextLink page by page with that same
 * token and tags each record with the type's log value. All pages are gathered in memory and
 * returned together; a failed page ends the read with an IOException and returns nothing.
 */
package org.zennoren.enterprise.integrations.microsoftgraph.external;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.MsalClientException;
import com.microsoft.aad.msal4j.MsalServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.zennoren.enterprise.integrations.microsoftgraph.external.model.GraphContentType;
import org.zennoren.enterprise.integrations.msal.OkHttpClientAdapter;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads Microsoft Graph logs of one tenant with an application token: every record whose time
 * property is in the window, following @odata.nextLink. Each record gets its log type as
 * log_content_type.
 */
public class GraphClient {
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final String graphUrl;
    private final ConfidentialClientApplication application;

    public GraphClient(OkHttpClient httpClient, ObjectMapper objectMapper, String graphUrl, String loginUrl,
                       String tenantId, String clientId, String clientSecret) throws IOException {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.graphUrl = graphUrl.endsWith("/") ? graphUrl.substring(0, graphUrl.length() - 1) : graphUrl;
        this.application = ConfidentialClientApplication.builder(clientId, ClientCredentialFactory.createFromSecret(clientSecret))
                .authority((loginUrl.endsWith("/") ? loginUrl : loginUrl + "/") + tenantId + "/")
                // a sign-in host of its own is not one that Microsoft's instance discovery knows
                .instanceDiscovery(GraphClientFactory.DEFAULT_LOGIN_URL.equals(loginUrl))
                .httpClient(new OkHttpClientAdapter(httpClient))
                .build();
    }

    /**
     * Asks for a client-credentials token with the Graph host's '/.default' scope and waits at
     * most one minute; a timeout or interruption also ends in the IOException below.
     */
    public String accessToken() throws IOException {
        // The message gives the HTTP status when the sign-in host answered with an error, the
        // exception message when MSAL failed on an I/O error other than JSON parsing, and a fixed
        // text in every other case.
        try {
            return application.acquireToken(ClientCredentialParameters.builder(Set.of(graphUrl + "/.default")).build())
                    .get(1, TimeUnit.MINUTES).accessToken();
        } catch (Exception e) {
            // of a sign-in host that answered, only the status is told: its reply is not handed on
            throw new IOException("Could not get a Microsoft Graph token: " + (e.getCause() instanceof MsalServiceException service ? "status " + service.statusCode()
                    : e.getCause() instanceof MsalClientException && e.getCause().getCause() instanceof IOException failure
                    && !(failure instanceof JsonProcessingException) ? e.getMessage() : "the sign-in host gave no token"), e);
        }
    }

    /**
     * The window is half-open (ge start, lt end), so windows that share an endpoint never both
     * return a record stamped exactly at it.
     */
    public List<JsonNode> fetch(GraphContentType type, DateTime start, DateTime end) throws IOException {
        final String token = accessToken();
        final List<JsonNode> records = new ArrayList<>();
        // Times are printed in UTC without milliseconds, as yyyy-MM-ddTHH:mm:ssZ. For SIGN_INS the
        // filter reads 'createdDateTime ge <start> and createdDateTime lt <end>'.
        final String filter = type.timeProperty() + " ge " + ISODateTimeFormat.dateTimeNoMillis().withZoneUTC().print(start)
                + " and " + type.timeProperty() + " lt " + ISODateTimeFormat.dateTimeNoMillis().withZoneUTC().print(end);
        // addQueryParameter encodes the filter, spaces included. A malformed Graph URL makes
        // HttpUrl.get throw IllegalArgumentException, not IOException.
        HttpUrl next = HttpUrl.get(graphUrl + type.apiString()).newBuilder().addQueryParameter("$filter", filter).build();
        while (next != null) {
            // try-with-resources closes each response before the next page is requested.
            try (Response response = httpClient.newCall(new Request.Builder().url(next).header("Authorization", "Bearer " + token).build()).execute()) {
                // The body is read before the status check so that the text of an error reply goes
                // into the exception.
                final String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    throw new IOException("Microsoft Graph " + type.displayString() + " read failed: " + response.code() + " " + body);
                }
                final JsonNode page = objectMapper.readTree(body);
                // path gives a missing node when 'value' is absent, so such a page adds nothing
                // instead of failing. The cast needs each entry to be a JSON object.
                for (JsonNode record : page.path("value")) {
                    ((ObjectNode) record).put("log_content_type", type.logValue());
                    records.add(record);
                }
                // A nextLink is an absolute URL that already carries the query, so it is used as
                // given; the loop ends at the first page without one.
                next = page.hasNonNull("@odata.nextLink") ? HttpUrl.get(page.get("@odata.nextLink").asText()) : null;
            }
        }
        return records;
    }
}
