/*
 * Checks the OpenSearch 2 adapter that counts security events per MITRE category from sigma rule
 * tag fields, against a loopback HTTP server. The adapter first asks the indices for field
 * capabilities. It then sends one search of size zero with a terms aggregation per tag field and
 * an Other filter. The stub records both requests and answers the search with fixed buckets.
 * Streams the user may not read are left out of the search filter, and when none is readable no
 * request is made at all.
 */
package org.zennoren.plugins.enterprise.os2.securityapp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.apache.shiro.subject.Subject;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.storage.opensearch2.OpenSearchClient;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** The OpenSearch 2 count of security events per MITRE category, against a search server played on 127.0.0.1. */
class SecurityEventsTechniquesHistogramAdapterOS2Test {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Two stream ids passed to the adapter; in the first test the user may read only EVENTS.
     */
    private static final String EVENTS = "000000000000000000000002";
    private static final String SYSTEM_EVENTS = "000000000000000000000003";

    private HttpServer server;
    private OpenSearchClient client;
    private final List<String> requests = new ArrayList<>();
    /**
     * Body of the last search request; field capability requests are not stored here.
     */
    private JsonNode search;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            final String body;
            // The field capabilities list three tag fields, yet the assertions below expect only
            // the two numbered ones to be aggregated.
            if (path.endsWith("/_field_caps")) {
                body = """
                        {"indices":["security-events_0","system-events_0"],"fields":{
                          "fields.sigma_rule_tag_1":{"keyword":{"type":"keyword","searchable":true,"aggregatable":true}},
                          "fields.sigma_rule_tag_2":{"keyword":{"type":"keyword","searchable":true,"aggregatable":true}},
                          "fields.sigma_rule_tag_note":{"keyword":{"type":"keyword","searchable":true,"aggregatable":true}}}}""";
            } else {
                search = MAPPER.readTree(exchange.getRequestBody());
                // Aggregation keys carry type prefixes (sterms#, filter#), the typed-keys form the
                // client parses back into terms and filter results. Tag 1 gives attack.t1059 3 and
                // attack.execution 2, tag 2 gives attack.t1059 1, and Other holds 2.
                body = """
                        {"took":1,"timed_out":false,"_shards":{"total":2,"successful":2,"skipped":0,"failed":0},
                         "hits":{"total":{"value":7,"relation":"eq"},"max_score":null,"hits":[]},
                         "aggregations":{
                          "sterms#fields.sigma_rule_tag_1":{"doc_count_error_upper_bound":0,"sum_other_doc_count":0,
                            "buckets":[{"key":"attack.t1059","doc_count":3},{"key":"attack.execution","doc_count":2}]},
                          "sterms#fields.sigma_rule_tag_2":{"doc_count_error_upper_bound":0,"sum_other_doc_count":0,
                            "buckets":[{"key":"attack.t1059","doc_count":1}]},
                          "filter#Other":{"doc_count":2}}}""";
            }
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The client's host setting points at the stub's port, so both the field capability
        // request and the search land here.
        client = new OpenSearchClient(HostSettings.of(Map.of(
                "root_password", "test-password",
                "password_secret", "test-password-secret-0123456789",
                "elasticsearch_hosts", "http://127.0.0.1:" + server.getAddress().getPort())));
    }

    @AfterEach
    void stopServer() throws Exception {
        client.close();
        server.stop(0);
    }

    /** A user who may read only the given streams. */
    private static Subject reading(String... streams) {
        // Each stream id becomes a streams:read: permission; Set.of rejects duplicate ids, so
        // callers must pass distinct ones.
        final Set<String> permissions = Set.of(streams).stream().map(stream -> "streams:read:" + stream)
                .collect(java.util.stream.Collectors.toSet());
        // A dynamic proxy stands in for the Shiro subject: isPermitted with a string permission
        // yields true only for a permission in the set, and no other call can yield true.
        return (Subject) Proxy.newProxyInstance(Subject.class.getClassLoader(), new Class<?>[]{Subject.class},
                (proxy, method, args) -> method.getName().equals("isPermitted") && args[0] instanceof String permission
                        && permissions.contains(permission));
    }

    @Test
    void countsTheEventsOfTheReadableStreamsPerCategoryOfTheSigmaRuleTagFields() {
        final EventsSearchParameters parameters = EventsSearchParameters.builder()
                .timerange(AbsoluteRange.create(new DateTime(2026, 12, 1, 0, 0, DateTimeZone.UTC), new DateTime(2026, 12, 2, 0, 0, DateTimeZone.UTC)))
                .query("source:dc01")
                .build();

        // Both indices and both streams are offered, along with an extra filter query, but the
        // subject may read only EVENTS.
        final Map<String, Long> histogram = new SecurityEventsTechniquesHistogramAdapterOS2(client).techniquesHistogram(
                Set.of("security-events_0", "system-events_0"), Set.of(EVENTS, SYSTEM_EVENTS), "(priority:3)", parameters, reading(EVENTS));

        // Counts are summed across fields after the attack. prefix is dropped: t1059 = 3 from tag
        // 1 + 1 from tag 2 = 4, execution = 2, and the Other filter's count of 2 is kept under its
        // own name.
        assertThat(histogram).containsExactlyInAnyOrderEntriesOf(Map.of("t1059", 4L, "execution", 2L, "Other", 2L));
        // Field capabilities are fetched first with a GET, then one POST search follows, both on
        // the comma-joined index list.
        assertThat(requests).containsExactly("GET /security-events_0,system-events_0/_field_caps", "POST /security-events_0,system-events_0/_search");

        final JsonNode filters = search.path("query").path("bool").path("filter");
        // The range bounds are sent as yyyy-MM-dd HH:mm:ss.SSS strings in UTC.
        assertThat(filters.findValuesAsText("from")).containsExactly("2026-12-01 00:00:00.000");
        assertThat(filters.findValuesAsText("to")).containsExactly("2026-12-02 00:00:00.000");
        // Only the readable stream appears in the streams filter.
        assertThat(filters.findValues("streams").toString()).isEqualTo("[[\"" + EVENTS + "\"]]");
        // The user's query comes before the extra filter query.
        assertThat(filters.findValuesAsText("query")).containsExactly("source:dc01", "(priority:3)");
        // Size zero: only aggregations are wanted, no hits.
        assertThat(search.path("size").asInt()).isZero();
        final JsonNode aggregations = search.path("aggregations");
        // One aggregation per numbered tag field, in field order, then Other; the note field is
        // not aggregated.
        assertThat(aggregations.fieldNames()).toIterable()
                .containsExactly("fields.sigma_rule_tag_1", "fields.sigma_rule_tag_2", "Other");
        assertThat(aggregations.path("fields.sigma_rule_tag_2").path("terms").path("field").asText()).isEqualTo("fields.sigma_rule_tag_2");
        // The include pattern keeps only terms that start with attack.
        assertThat(aggregations.path("fields.sigma_rule_tag_2").path("terms").path("include").asText()).isEqualTo("attack\\..*");
        // The Other filter holds two prefix clauses.
        assertThat(aggregations.path("Other").path("filter").findValues("prefix")).hasSize(2);
    }

    @Test
    void nothingIsSearchedForAUserWhoMayReadNoneOfTheStreams() {
        final EventsSearchParameters parameters = EventsSearchParameters.builder()
                .timerange(AbsoluteRange.create(new DateTime(2026, 12, 1, 0, 0, DateTimeZone.UTC), new DateTime(2026, 12, 2, 0, 0, DateTimeZone.UTC)))
                .build();

        // With no readable stream the histogram is empty and no request is sent, not even for
        // field capabilities.
        final Map<String, Long> histogram = new SecurityEventsTechniquesHistogramAdapterOS2(client).techniquesHistogram(
                Set.of("security-events_0"), Set.of(EVENTS), "", parameters, reading());

        assertThat(histogram).isEmpty();
        assertThat(requests).isEmpty();
    }
}
