/*
 * Tests the assistant endpoint against a host built with the licence, AI service and assistant
 * modules. The host's AI proxy URL points at a local AIProxyReplacement, so the test can see
 * whether any AI call went out. History is written both over HTTP and directly through the
 * injector's AssistantHistoryService, using fixed timestamps so that paging results are
 * predictable. Everything runs on one shared host, so history saved by one test is still present
 * in the others. Assertions therefore compare counts relative to a snapshot or rely on timestamps
 * that separate each test's entries.
 */
package org.zennoren.plugins.assistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.graylog2.host.AIProxyReplacement;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.aiservice.AIServiceModule;
import org.zennoren.plugins.assistant.models.AssistantResponse;
import org.zennoren.plugins.assistant.models.WidgetSummaryRequest;
import org.zennoren.plugins.assistant.models.WidgetSummaryRequestPayload;
import org.zennoren.plugins.license.LicensePluginModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.assertj.core.api.Assertions.assertThat;

/** The assistant resource, served by the host with the AI service and assistant modules joined as the program does. */
class AssistantResourceTest {
    @TempDir
    static Path dataDir;

    private static AIProxyReplacement aiProxy;
    private static HostInjector host;
    /**
     * Pinned to HTTP/1.1 so the client does not attempt an HTTP/2 upgrade on the plain-HTTP port.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @BeforeAll
    static void startHost() throws Exception {
        // Started before the host because its url() goes into the host settings.
        aiProxy = new AIProxyReplacement(10, "1.0");
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "security_app_ai_proxy_url", aiProxy.url())),
                List.of(new LicensePluginModule(), new AIServiceModule(), new AssistantModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
        // Closed after the host, reversing the start order, so the host never runs with its proxy
        // gone.
        aiProxy.close();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Issues a GET to "assistant" plus the raw query string, asserts 200 and parses the body. The
     * tests treat the result as a JSON array of entries, each with request and response objects.
     */
    private static JsonNode history(String query) throws Exception {
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "assistant" + query)));
        assertThat(response.statusCode()).isEqualTo(200);
        return objectMapper.readTree(response.body());
    }

    /**
     * Only the widget name is set; the other payload parts are null or empty, which is enough for
     * the history service to store and return the name.
     */
    private static WidgetSummaryRequest widget(String name) {
        return WidgetSummaryRequest.Builder.create()
                .payload(new WidgetSummaryRequestPayload(name, null, null, Optional.empty(), Optional.empty()))
                .build();
    }

    @Test
    void aRequestRefusedForWantOfALicenceLeavesNoHistory() throws Exception {
        // Captured first because other tests may already have stored entries; the assertion checks
        // that the size is unchanged rather than that the history is empty.
        final int before = history("?count=100").size();

        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "assistant"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"widget\",\"payload\":{\"name\":\"w1\",\"data\":{\"headers\":[\"a\"],\"rows\":[[\"1\"]]}}}")));

        assertThat(response.statusCode()).isEqualTo(402);
        // An empty proxy log proves the licence check rejects the request before any AI call is
        // made.
        assertThat(aiProxy.received()).isEmpty();
        assertThat(history("?count=100")).hasSize(before);
    }

    @Test
    void historyKeepsTheNewestEntriesOfTheCallerOldestFirstAndPagesBackwards() throws Exception {
        final AssistantHistoryService service = host.getInstance(AssistantHistoryService.class);
        final Instant t = Instant.parse("2030-01-01T10:00:00Z");
        // Three entries for admin, 60 seconds apart, and a later one for someone-else. The newest
        // entries overall therefore include another user's entry, which the caller must not see.
        service.save(widget("first"), new AssistantResponse("one"), "admin", Date.from(t));
        service.save(widget("second"), new AssistantResponse("two"), "admin", Date.from(t.plusSeconds(60)));
        service.save(widget("third"), new AssistantResponse("three"), "admin", Date.from(t.plusSeconds(120)));
        service.save(widget("other"), new AssistantResponse("not mine"), "someone-else", Date.from(t.plusSeconds(180)));

        // count=2 keeps the caller's two newest entries, returned oldest first: second then third.
        // The later "other" entry is skipped because it belongs to someone-else.
        assertThat(history("?count=2")).extracting(e -> e.path("request").path("payload").path("name").asText())
                .containsExactly("second", "third");

        // The before parameter is an RFC 1123 date in UTC. Its spaces and commas are
        // percent-encoded because URI.create rejects a raw space.
        final String third = DateTimeFormatter.RFC_1123_DATE_TIME.format(t.plusSeconds(120).atZone(ZoneOffset.UTC));
        final JsonNode older = history("?count=5&before=" + third.replace(" ", "%20").replace(",", "%2C"));
        // With before set to third's time, only first and second remain, which shows the bound is
        // exclusive. A count of 5 exceeds what is available and simply returns both.
        assertThat(older).extracting(e -> e.path("response").path("text").asText()).containsExactly("one", "two");
        // The stored request keeps its type, which defaults to widget for requests built by
        // widget().
        assertThat(older.get(0).path("request").path("type").asText()).isEqualTo("widget");
    }

    @Test
    void anOlderPageHoldsNoEntryOfAnotherUser() throws Exception {
        final Instant t = Instant.parse("2029-01-01T10:00:00Z");
        host.getInstance(AssistantHistoryService.class)
                .save(widget("theirs"), new AssistantResponse("theirs"), "someone-else", Date.from(t));

        final String later = DateTimeFormatter.RFC_1123_DATE_TIME.format(t.plusSeconds(60).atZone(ZoneOffset.UTC));
        // The only entry before this bound belongs to someone-else, and admin's own entries from
        // the other test are all later, so the page must be empty.
        assertThat(history("?count=5&before=" + later.replace(" ", "%20").replace(",", "%2C"))).isEmpty();
    }
}
