/*
 * Wraps the raw management API for one Sophos Central tenant. connect must run first, because it
 * stores the bearer authorization, tenant id and data region that fetch builds every request from.
 * fetch then follows the feed's cursor until has_more is false and returns all items in one list.
 */
package org.zennoren.enterprise.integrations.sophos.external;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.zennoren.enterprise.integrations.services.RawManagementApi;
import org.zennoren.enterprise.integrations.sophos.external.model.SophosContentType;
import org.joda.time.DateTime;

import retrofit2.Response;

/**
 * Reads the SIEM feeds of a Sophos Central tenant: it gets a token, finds the tenant and its data
 * region with whoami, then pages through a feed with its cursor.
 */
public class SophosClient {
    private final RawManagementApi api;
    private final String tokenUrl;
    private final String whoamiUrl;
    private final String clientId;
    private final String clientSecret;
    /**
     * Set by connect together with tenantId and dataRegion; all three stay null until connect
     * succeeds.
     */
    private String authorization;
    private String tenantId;
    private String dataRegion;

    SophosClient(RawManagementApi api, String tokenUrl, String whoamiUrl, String clientId, String clientSecret) {
        this.api = api;
        this.tokenUrl = tokenUrl;
        this.whoamiUrl = whoamiUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** Gets the token and the tenant's id and data region. */
    public void connect() throws IOException {
        final Response<JsonNode> token = api.sophosToken(tokenUrl, "client_credentials", clientId, clientSecret, "token").execute();
        // A failed status and an empty body both throw, with the HTTP code in the message, so the
        // transport and the credential check see a single error path.
        if (!token.isSuccessful() || token.body() == null) {
            throw new IOException("Sophos refused the credentials: " + token.code());
        }
        // path() yields a missing node rather than null, so a body without access_token gives an
        // empty token instead of an exception.
        authorization = "Bearer " + token.body().path("access_token").asText();
        final Response<JsonNode> whoami = api.fetchApiDetails(authorization, whoamiUrl).execute();
        if (!whoami.isSuccessful() || whoami.body() == null) {
            throw new IOException("Sophos whoami failed: " + whoami.code());
        }
        tenantId = whoami.body().path("id").asText();
        dataRegion = whoami.body().path("apiHosts").path("dataRegion").asText();
        // The trailing slash lets fetch append a feed path such as siem/v1/events directly after
        // the region.
        if (!dataRegion.endsWith("/")) {
            dataRegion = dataRegion + "/";
        }
    }

    /** Every item of the feed from the given time on. */
    public List<JsonNode> fetch(SophosContentType type, DateTime from) throws IOException {
        final List<JsonNode> items = new ArrayList<>();
        // from_date is in whole seconds: a start of 1,700,000,000,999 ms becomes 1700000000.
        String url = dataRegion + type.apiString() + "?limit=1000&from_date=" + from.getMillis() / 1000;
        while (url != null) {
            final Response<JsonNode> response = api.fetchLogs(url, authorization, tenantId).execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Sophos " + type.displayString() + " read failed: " + response.code());
            }
            response.body().path("items").forEach(items::add);
            // A missing or false has_more ends the loop. Otherwise the next page is requested with
            // the URL-encoded cursor alone, without from_date.
            url = response.body().path("has_more").asBoolean()
                    ? dataRegion + type.apiString() + "?limit=1000&cursor=" + URLEncoder.encode(response.body().path("next_cursor").asText(), "UTF-8")
                    : null;
        }
        return items;
    }
}
