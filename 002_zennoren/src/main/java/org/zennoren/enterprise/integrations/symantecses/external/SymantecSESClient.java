/*
 * HTTP client for the Symantec SES cloud API, in which each URL is the base URL plus a path. login
 * trades the stored OAuth token for a bearer header value, which the caller passes to
 * fetchIncidents or openStream; neither of those logs in itself. Each call throws IOException,
 * carrying the status code, on an unsuccessful status or an empty body.
 */
package org.zennoren.enterprise.integrations.symantecses.external;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import okhttp3.ResponseBody;

import org.zennoren.enterprise.integrations.services.RawManagementApi;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Response;

/**
 * The Symantec Endpoint Security cloud API: a token from the client's OAuth token, the incidents
 * of a time window and the event export stream (NDJSON, maybe gzipped).
 */
public class SymantecSESClient {
    public static final String TOKEN_PATH = "v1/oauth2/tokens";
    public static final String INCIDENTS_PATH = "v1/incidents";
    public static final String STREAM_PATH = "v1/event-export/stream/";

    private final RawManagementApi api;
    private final String baseUrl;
    /**
     * Sent as the Basic credential just as it was configured.
     */
    private final String oauthToken;

    SymantecSESClient(RawManagementApi api, String baseUrl, String oauthToken) {
        this.api = api;
        this.baseUrl = baseUrl;
        this.oauthToken = oauthToken;
    }

    public String login() throws IOException {
        final Response<JsonNode> response = api.symantecSESLogin(baseUrl + TOKEN_PATH, "Basic " + oauthToken).execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("Symantec SES refused the credentials: " + response.code());
        }
        return "Bearer " + response.body().path("access_token").asText();
    }

    public List<JsonNode> fetchIncidents(String authorization, DateTime start, DateTime end) throws IOException {
        final List<JsonNode> incidents = new ArrayList<>();
        // Cursor from the previous page. It is null on the first request, so the first body has no
        // next key.
        Object next = null;
        do {
            final Map<String, Object> body = new HashMap<>();
            // Start and end are printed as ISO-8601 in UTC and repeat unchanged on every page,
            // with at most 1000 incidents per page.
            body.put("start_date", ISODateTimeFormat.dateTime().withZoneUTC().print(start));
            body.put("end_date", ISODateTimeFormat.dateTime().withZoneUTC().print(end));
            body.put("limit", 1000);
            if (next != null) {
                body.put("next", next);
            }
            final Response<JsonNode> response = api.symantecSESReadIncidents(baseUrl + INCIDENTS_PATH, authorization, body).execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Symantec SES incident query failed: " + response.code());
            }
            response.body().path("incidents").forEach(incidents::add);
            // A missing, null or empty next ends paging. Pages of 1000, 1000 and 200 incidents
            // come back as one list of 2200.
            next = response.body().hasNonNull("next") ? response.body().get("next").asText() : null;
        } while (next != null && !next.toString().isEmpty());
        return incidents;
    }

    /** Opens the export stream; the caller reads and closes it. */
    public InputStream openStream(String authorization, String streamId) throws IOException {
        // Asks for batches of 100 events from the stream's path with the fixed suffix /0.
        final Response<ResponseBody> response = api.symantecSESReadDatafeedStream(authorization,
                Map.of("batchSize", 100), baseUrl + STREAM_PATH + streamId + "/0").execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("Symantec SES stream read failed: " + response.code());
        }
        final ResponseBody body = response.body();
        // Gzipped bodies are unwrapped here, so readers see decompressed bytes. The
        // GZIPInputStream constructor reads the header at once and can throw IOException.
        return "gzip".equalsIgnoreCase(response.headers().get("Content-Encoding"))
                ? new GZIPInputStream(body.byteStream()) : body.byteStream();
    }
}
