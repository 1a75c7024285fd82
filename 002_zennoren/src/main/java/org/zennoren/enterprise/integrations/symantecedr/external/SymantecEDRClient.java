/*
 * Queries a Symantec EDR appliance for events in a time window. fetchEvents logs in through login
 * on the api client, then posts query pages to the events path on eventsApi, following the next
 * cursor until none comes back, and returns every result in one list.
 */
package org.zennoren.enterprise.integrations.symantecedr.external;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zennoren.enterprise.integrations.services.RawManagementApi;
import org.zennoren.enterprise.integrations.symantecedr.external.model.SymantecEDRProperty;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Response;

/** Reads the events of a Symantec EDR appliance in a time window, page by page. */
public class SymantecEDRClient {
    private final RawManagementApi api;
    private final RawManagementApi eventsApi;
    private final String clientId;
    private final String clientSecret;

    SymantecEDRClient(RawManagementApi api, RawManagementApi eventsApi, String clientId, String clientSecret) {
        this.api = api;
        this.eventsApi = eventsApi;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String login() throws IOException {
        // HTTP Basic credentials are the Base64 of id:secret in UTF-8; id a and secret b give
        // YTpi.
        final String basic = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        final Response<JsonNode> response = api.symantecEDRLogin("Basic " + basic, "client_credentials").execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("Symantec EDR refused the credentials: " + response.code());
        }
        // A body without the access token property yields an empty token, since path() returns a
        // missing node rather than null.
        return "Bearer " + response.body().path(SymantecEDRProperty.ACCESS_TOKEN).asText();
    }

    public List<JsonNode> fetchEvents(DateTime start, DateTime end) throws IOException {
        // Logs in on every call, so each poll uses a fresh token.
        final String authorization = login();
        final List<JsonNode> events = new ArrayList<>();
        String next = null;
        do {
            final Map<String, Object> body = new HashMap<>();
            body.put("verb", "query");
            // Both bounds are printed as ISO-8601 in UTC with milliseconds, and every page repeats
            // the same window.
            body.put("start_time", ISODateTimeFormat.dateTime().withZoneUTC().print(start));
            body.put("end_time", ISODateTimeFormat.dateTime().withZoneUTC().print(end));
            body.put("limit", 1000);
            // The first page is sent without a cursor; each later page adds the one from the
            // previous response.
            if (next != null) {
                body.put(SymantecEDRProperty.NEXT, next);
            }
            final Response<JsonNode> response = eventsApi.symantecEDRListAvailableContent(authorization, SymantecEDRProperty.EVENTS_PATH, body).execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Symantec EDR event query failed: " + response.code());
            }
            response.body().path(SymantecEDRProperty.RESULT).forEach(events::add);
            // An absent next, a JSON null and an empty string each end the loop.
            next = response.body().hasNonNull(SymantecEDRProperty.NEXT) ? response.body().get(SymantecEDRProperty.NEXT).asText() : null;
        } while (next != null && !next.isEmpty());
        return events;
    }
}
