/*
 * Collects every activity item for one application between two instants. It calls the Reports
 * activities endpoint again and again, following nextPageToken until a reply has none. Each
 * request is signed through HttpCredentialsAdapter, so the caller supplies only GoogleCredentials
 * and, optionally, another root URL. All pages are held in memory and returned as one list of raw
 * items.
 */
package org.zennoren.enterprise.integrations.googleworkspacev2.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.zennoren.enterprise.integrations.googleworkspacev2.external.model.GoogleWorkspaceV2LogType;
import org.joda.time.DateTime;

/**
 * Reads the activities of one Workspace application in a time window from the Admin SDK Reports
 * API, page by page, over plain HTTP with the credentials' token.
 */
public class GoogleWorkspaceV2Client {
    public static final String DEFAULT_ROOT_URL = "https://www.googleapis.com/";
    private static final String ACTIVITIES_PATH = "admin/reports/v1/activity/users/all/applications/";
    /**
     * Built once per client, so every request made from it carries the credentials' authorization.
     */
    private final HttpRequestFactory requestFactory;
    private final String rootUrl;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public GoogleWorkspaceV2Client(GoogleCredentials credentials, String rootUrl) {
        this.requestFactory = new NetHttpTransport().createRequestFactory(new HttpCredentialsAdapter(credentials));
        // A null or blank root falls back to DEFAULT_ROOT_URL. A root without a trailing slash
        // gets one, so joining it with ACTIVITIES_PATH never runs the two parts together.
        final String root = rootUrl == null || rootUrl.isBlank() ? DEFAULT_ROOT_URL : rootUrl;
        this.rootUrl = root.endsWith("/") ? root : root + "/";
    }

    public List<JsonNode> fetchLogs(GoogleWorkspaceV2LogType logType, DateTime startTime, DateTime endTime) throws IOException {
        final List<JsonNode> logs = new ArrayList<>();
        String pageToken = null;
        do {
            // The URL is rebuilt on each pass, so the previous page's token never lingers.
            // startTime and endTime are Joda ISO strings and stay the same on every page.
            final GenericUrl url = new GenericUrl(rootUrl + ACTIVITIES_PATH + logType.apiString());
            url.set("startTime", startTime.toString());
            url.set("endTime", endTime.toString());
            if (pageToken != null) {
                url.set("pageToken", pageToken);
            }
            // A reply other than 2xx throws HttpResponseException.
            final HttpResponse response = requestFactory.buildGetRequest(url).execute();
            final JsonNode page;
            try {
                // Disconnecting in finally releases the connection even when the body is not valid
                // JSON.
                page = objectMapper.readTree(response.getContent());
            } finally {
                response.disconnect();
            }
            // path() returns a missing node when items is absent, so a page without items adds
            // nothing instead of failing.
            page.path("items").forEach(logs::add);
            // asText(null) yields null when the field is absent. The loop ends on a null or empty
            // token.
            pageToken = page.path("nextPageToken").asText(null);
        } while (pageToken != null && !pageToken.isEmpty());
        return logs;
    }
}
