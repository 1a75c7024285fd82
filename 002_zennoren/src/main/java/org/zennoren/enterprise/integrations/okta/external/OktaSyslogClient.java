/*
 * Fetches the Okta System Log events published since a given time and returns them all in one
 * list. fetchEvents builds the first /api/v1/logs URL, then loops one page at a time. Each request
 * carries the SSWS token, and each page's JSON array is appended to the list. nextLink finds the
 * next URL in the page's Link headers. Paging ends when a page is empty or no next link is found.
 * The list is returned only after the last page, and a failing page aborts the whole read with an
 * IOException.
 */
package org.zennoren.enterprise.integrations.okta.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads the System Log of an Okta org with an API token: the events published since a time,
 * following the Link rel="next" pages.
 */
public class OktaSyslogClient {
    /**
     * Captures the bracketed URL of the link whose rel is next. Using find lets it skip earlier
     * links in the same header value, so "<a>; rel=\"prev\", <b>; rel=\"next\"" yields b.
     */
    private static final Pattern NEXT_LINK = Pattern.compile("<([^>]+)>;\\s*rel=\"next\"");

    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    @Inject
    public OktaSyslogClient(OkHttpClient httpClient, ObjectMapper objectMapper) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    /** orgUrl is e.g. https://example.okta.com; an org URL without scheme gets https. */
    public List<JsonNode> fetchEvents(String orgUrl, String apiToken, DateTime since) throws IOException {
        final String base = (orgUrl.startsWith("http") ? orgUrl : "https://" + orgUrl).replaceAll("/+$", "");
        // since is printed as ISO-8601 in UTC, and pages are requested oldest first with up to
        // 1000 events each.
        HttpUrl next = HttpUrl.get(base + "/api/v1/logs").newBuilder()
                .addQueryParameter("since", ISODateTimeFormat.dateTime().withZoneUTC().print(since))
                .addQueryParameter("limit", "1000")
                .addQueryParameter("sortOrder", "ASCENDING")
                .build();
        final List<JsonNode> events = new ArrayList<>();
        while (next != null) {
            final Request request = new Request.Builder().url(next)
                    .header("Authorization", "SSWS " + apiToken)
                    .header("Accept", "application/json")
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                // The body is read before the status check so a failure message can include Okta's
                // error text.
                final String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    throw new IOException("Okta System Log read failed: " + response.code() + " " + body);
                }
                final JsonNode page = objectMapper.readTree(body);
                page.forEach(events::add);
                // An empty page stops paging even if a Link header is present.
                next = page.isEmpty() ? null : nextLink(response.headers("Link"));
            }
        }
        return events;
    }

    /**
     * Returns the first rel="next" URL across all Link header values, or null when none matches,
     * which ends the loop in fetchEvents.
     */
    static HttpUrl nextLink(List<String> links) {
        for (String link : links) {
            final Matcher matcher = NEXT_LINK.matcher(link);
            if (matcher.find()) {
                return HttpUrl.get(matcher.group(1));
            }
        }
        return null;
    }
}
