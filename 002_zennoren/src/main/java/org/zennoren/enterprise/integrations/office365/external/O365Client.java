/*
 * Each public call first asks MSAL for a client-credentials token for the API base's /.default
 * scope and sends it as a Bearer header. The calls go over the shared OkHttp client, which MSAL
 * also uses through an adapter. fetchEvents lists the content for one window page by page,
 * following the NextPageUri header until a page has none. It fetches every listed blob with the
 * same token and collects all events in memory. Token and HTTP failures become IOExceptions whose
 * message names the step that failed.
 */
package org.zennoren.enterprise.integrations.office365.external;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.zennoren.enterprise.integrations.msal.OkHttpClientAdapter;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads the Office 365 Management Activity API of one tenant: it starts the subscription of a
 * content type, lists the content blobs created in a time window (following NextPageUri) and
 * fetches the events of each blob.
 */
public class O365Client {
    /**
     * Prints a time in UTC to whole seconds, with no offset, for the startTime and endTime
     * parameters; milliseconds are dropped.
     */
    private static final DateTimeFormatter API_TIME = ISODateTimeFormat.dateHourMinuteSecond().withZoneUTC();

    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final String baseUrl;
    private final String tenantId;
    private final ConfidentialClientApplication application;
    private final String scope;

    public O365Client(OkHttpClient httpClient, ObjectMapper objectMapper, String baseUrl, String loginUrl,
                      String tenantId, String clientId, String clientSecret) throws IOException {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        // One trailing slash is cut, so the scope and feed URLs built below do not get a double
        // slash.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.tenantId = tenantId;
        // Client-credentials scope: the trimmed API base followed by /.default.
        this.scope = this.baseUrl + "/.default";
        // Authority is the login URL with a trailing slash ensured, then the tenant ID and a
        // closing slash.
        this.application = ConfidentialClientApplication.builder(clientId, ClientCredentialFactory.createFromSecret(clientSecret))
                .authority((loginUrl.endsWith("/") ? loginUrl : loginUrl + "/") + tenantId + "/")
                // a sign-in host of its own is not one that Microsoft's instance discovery knows
                .instanceDiscovery(O365ClientFactory.DEFAULT_LOGIN_URL.equals(loginUrl))
                .httpClient(new OkHttpClientAdapter(httpClient))
                .build();
    }

    /**
     * Package-private. Asks MSAL on each call and waits at most one minute; MSAL's cache for this
     * application may answer repeat calls.
     */
    String accessToken() throws IOException {
        // The message is chosen from the cause. A service error gives only its status code. A
        // client error that wraps an I/O failure other than a JSON parse failure gives the
        // exception's message. Anything else, including a timeout, gives a fixed text. The full
        // exception stays attached as the cause.
        try {
            return application.acquireToken(ClientCredentialParameters.builder(Set.of(scope)).build())
                    .get(1, TimeUnit.MINUTES).accessToken();
        } catch (Exception e) {
            // of a sign-in host that answered, only the status is told: its reply is not handed on
            throw new IOException("Could not get an Office 365 access token: " + (e.getCause() instanceof MsalServiceException service ? "status " + service.statusCode()
                    : e.getCause() instanceof MsalClientException && e.getCause().getCause() instanceof IOException failure
                    && !(failure instanceof JsonProcessingException) ? e.getMessage() : "the sign-in host gave no token"), e);
        }
    }

    private String feedUrl(String action) {
        // For example, action start gives
        // base/api/v1.0/<tenant>/activity/feed/subscriptions/start.
        return baseUrl + "/api/v1.0/" + tenantId + "/activity/feed/subscriptions/" + action;
    }

    /** Starts the subscription of the content type; one that is already enabled is fine. */
    public void startSubscription(O365ContentType contentType) throws IOException {
        // The token is fetched while the request is built, so a sign-in failure throws before any
        // feed call is made; the POST has an empty JSON body and carries the content type as a
        // query parameter.
        final Request request = new Request.Builder()
                .url(HttpUrl.get(feedUrl("start")).newBuilder().addQueryParameter("contentType", contentType.apiString()).build())
                .header("Authorization", "Bearer " + accessToken())
                .post(RequestBody.create(new byte[0], MediaType.get("application/json")))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            // The body is read even on failure, so it can be searched for the code below.
            final String body = response.body() == null ? "" : response.body().string();
            // Success, or a failed reply whose body contains AF20024, returns normally; any other
            // failure throws with the status code and reason, without the body.
            if (!response.isSuccessful() && !body.contains("AF20024")) {
                throw new IOException("Could not start the " + contentType.apiString() + " subscription: " + response.code() + " " + response.message());
            }
        }
    }

    /** The events of every content blob created in the window. */
    public List<JsonNode> fetchEvents(O365ContentType contentType, DateTime start, DateTime end) throws IOException {
        // One token serves every page and every blob of this call.
        final String token = accessToken();
        final List<JsonNode> events = new ArrayList<>();
        // The window is sent to whole seconds; see API_TIME.
        HttpUrl next = HttpUrl.get(feedUrl("content")).newBuilder()
                .addQueryParameter("contentType", contentType.apiString())
                .addQueryParameter("startTime", API_TIME.print(start))
                .addQueryParameter("endTime", API_TIME.print(end))
                .build();
        while (next != null) {
            final Request request = new Request.Builder().url(next).header("Authorization", "Bearer " + token).build();
            try (Response response = httpClient.newCall(request).execute()) {
                final String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    throw new IOException("Could not list " + contentType.apiString() + " content: " + response.code() + " " + body);
                }
                // Each page is read as a JSON array of blob entries, and each entry's contentUri
                // is fetched in turn.
                for (JsonNode blob : objectMapper.readTree(body)) {
                    events.addAll(fetchBlob(blob.path("contentUri").asText(), token));
                }
                final String nextPage = response.header("NextPageUri");
                // The header value is used as a complete URL, as given.
                next = nextPage == null ? null : HttpUrl.get(nextPage);
            }
        }
        // Events from all pages, in listing order; the list is empty when the window has no blobs.
        return events;
    }

    /**
     * Fetches one blob with the caller's token; a failed reply throws with the URI, status code
     * and body.
     */
    private List<JsonNode> fetchBlob(String contentUri, String token) throws IOException {
        final Request request = new Request.Builder().url(contentUri).header("Authorization", "Bearer " + token).build();
        try (Response response = httpClient.newCall(request).execute()) {
            final String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("Could not fetch the content " + contentUri + ": " + response.code() + " " + body);
            }
            final List<JsonNode> events = new ArrayList<>();
            // For an array, readTree's iterator yields its elements in order; for an object, it
            // yields the field values.
            objectMapper.readTree(body).forEach(events::add);
            return events;
        }
    }
}
