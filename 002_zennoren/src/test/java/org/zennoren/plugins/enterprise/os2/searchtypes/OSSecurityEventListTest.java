/*
 * Checks the OpenSearch 2 security event list handler end to end against a loopback HTTP server
 * that records the last search body and answers with a fixed page of two hits. Each test gets a
 * fresh server and a host injector built from the licence module and a stub MITRE status binding.
 * The injector supplies the handler, the search client and the MongoDB connection. The first test
 * drives the handler through query generation, a real search and result extraction, then checks
 * both the request sent and the result. The other two tests call the summary and augmentation
 * helpers directly and never touch the server.
 */
package org.zennoren.plugins.enterprise.os2.searchtypes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.filtering.AttributeFilter;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.searchtype.SecurityEventAugmentation;
import org.zennoren.plugins.securityapp.events.searchtype.SecurityEventSummary;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.searchtypes.events.CommonEventSummary;
import org.zennoren.plugins.views.search.searchtypes.events.EventList;
import org.zennoren.shaded.opensearch2.org.opensearch.action.search.SearchRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.search.SearchResponse;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.QueryBuilders;
import org.zennoren.shaded.opensearch2.org.opensearch.search.builder.SearchSourceBuilder;
import org.zennoren.storage.opensearch2.OpenSearchClient;
import org.zennoren.storage.opensearch2.views.OSGeneratedQueryContext;
import org.zennoren.storage.opensearch2.views.searchtypes.OSEventList;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** The OpenSearch 2 security event list, against a search server played on 127.0.0.1, and the security events it adds to the events. */
class OSSecurityEventListTest {
    /**
     * Shared JSON parser, read only by the server's request handler.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * JUnit makes a fresh temporary directory for each test, and the host uses it as its data
     * directory.
     */
    @TempDir
    Path dataDir;

    private HttpServer server;
    private HostInjector host;
    /**
     * Body of the most recent request the server received; each request overwrites it, so the
     * assertions see only the single search the first test sends.
     */
    private JsonNode search;

    @BeforeEach
    void start() throws Exception {
        // Binds to the loopback address on port 0 so the system picks a free port, which the host
        // settings read back through getAddress; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is parsed before the reply is sent, so it is already stored when the
            // client's search call returns.
            search = MAPPER.readTree(exchange.getRequestBody());
            // The hit total is 42 while only two hits come back, so the result's total can be told
            // apart from the page size; only the first hit carries a normalized risk score.
            final byte[] bytes = """
                    {"took":1,"timed_out":false,"_shards":{"total":1,"successful":1,"skipped":0,"failed":0},
                     "hits":{"total":{"value":42,"relation":"eq"},"max_score":null,"hits":[
                      {"_index":"security-events_0","_id":"event-1","_score":null,"_source":{"id":"event-1","message":"Brute force","scores":{"normalized_risk":80.0}}},
                      {"_index":"security-events_0","_id":"event-2","_score":null,"_source":{"id":"event-2","message":"New admin"}}]}}"""
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact length must be declared before the body is written, and closing the
            // exchange completes the reply.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The search host setting points at the port this server was given, so every search the
        // host makes lands on the stub.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "elasticsearch_hosts", "http://127.0.0.1:" + server.getAddress().getPort())),
                List.of(new LicensePluginModule(), new MitreNamesModule()));
    }

    /** The MITRE names come from the content bundles with threat coverage on; none is installed here. */
    private static class MitreNamesModule extends PluginModule {
        @Override
        protected void configure() {
            // The bound service reports a root node with zero counts and no children and says the
            // lookup tables are absent, so anything that asks it finds no MITRE data.
            bind(MitreStatusService.class).toInstance(new MitreStatusService() {
                @Override
                public MitreNode status() {
                    return new MitreNode("Enterprise", "Enterprise", 0, 0, List.of());
                }

                @Override
                public String lookupNameForId(String id) {
                    return "";
                }

                @Override
                public boolean requiredLookupTablesPresent() {
                    return false;
                }
            });
        }
    }

    @AfterEach
    void stop() {
        // The host is closed first, then the server; stop(0) shuts the server down without waiting
        // for open exchanges.
        host.close();
        server.stop(0);
    }

    @Test
    void withoutALicenseTheListIsTheSearchServersPageSortedByRiskAndNotAugmented() {
        // A stored, closed security event for the first hit: with no licence it is neither read nor added.
        host.getInstance(MongoConnection.class).getMongoDatabase().getCollection(DBSecurityEventService.COLLECTION_NAME)
                .insertOne(new Document("event_id", "event-1").append("status", "CLOSED").append("owner", "alice"));
        // The handler is taken from the injector so it is wired with the same bindings as the rest
        // of the host.
        final OSSecurityEventList handler = host.getInstance(OSSecurityEventList.class);
        // Page 2 with 5 per page should become from = (2 − 1) × 5 = 5 and size 5 in the request,
        // and a sort on risk_score is expected to map to the scores.normalized_risk field.
        final EventList eventList = EventList.builder().id("security-events")
                .attributes(List.of(OSSecurityEventList.STATUS_NEW_FILTER))
                .page(2).perPage(5)
                .sort(new EventList.SortConfig("risk_score", EventList.Direction.DESC))
                .build();
        final Query query = Query.builder().id("query")
                .timerange(AbsoluteRange.create(new DateTime(2026, 12, 1, 0, 0, DateTimeZone.UTC), new DateTime(2026, 12, 2, 0, 0, DateTimeZone.UTC)))
                .build();
        // The context starts from a match-all query in UTC, and the handler adds its parts to it.
        final OSGeneratedQueryContext context = new OSGeneratedQueryContext(QueryBuilders.matchAllQuery(), DateTimeZone.UTC);

        // Query generation must run before the source is taken from the context, because the
        // handler is what fills the context for this event list.
        handler.doGenerateQueryPart(query, eventList, context);
        final SearchSourceBuilder source = context.searchSourceBuilder(eventList);
        // The search goes through the host's OpenSearch client, so the body the stub records is
        // the one that client actually serialises.
        final SearchResponse response = host.getInstance(OpenSearchClient.class)
                .execute((client, options) -> client.search(new SearchRequest("security-events_0").source(source), options));
        // Extraction reads the canned response; the cast relies on the handler returning an
        // EventList.Result.
        final EventList.Result result = (EventList.Result) handler.doExtractResult(query, eventList, response, context);

        // The status filter goes to the search server as it is; no event ids are looked up.
        assertThat(search.path("query").findValuesAsText("query")).containsExactly("status:NEW");
        // No terms clause means no list of event ids was added from the stored security events.
        assertThat(search.path("query").findValues("terms")).isEmpty();
        assertThat(search.path("from").asInt()).isEqualTo(5);
        assertThat(search.path("size").asInt()).isEqualTo(5);
        // The first sort entry is keyed by the stored risk field; missing _last puts the unscored
        // hit after scored ones, and unmapped_type double lets indices without the field still be
        // sorted.
        final JsonNode sort = search.path("sort").get(0).path("scores.normalized_risk");
        assertThat(sort.path("order").asText()).isEqualTo("desc");
        assertThat(sort.path("missing").asText()).isEqualTo("_last");
        assertThat(sort.path("unmapped_type").asText()).isEqualTo("double");

        // The total comes from hits.total.value (42), not from the two hits returned.
        assertThat(result.totalResults()).isEqualTo(42);
        assertThat(result.events()).extracting(CommonEventSummary::id).containsExactly("event-1", "event-2");
        // Each event stays a plain OSEventList.EventSummary, with no security event fields added.
        assertThat(result.events()).allMatch(OSEventList.EventSummary.class::isInstance);
    }

    @Test
    void anEventIsShownWithItsStoredSecurityEventOrAsNewWhenItHasNone() {
        // Uses the host's ObjectMapper so SecurityEvent is read, and the summaries are written,
        // with the host's Jackson configuration.
        final ObjectMapper objectMapper = host.getInstance(ObjectMapper.class);
        final CommonEventSummary stored = new OSEventList.EventSummary("event-1", "security-events_0", Map.of("message", "Brute force"));
        final CommonEventSummary unseen = new OSEventList.EventSummary("event-2", "security-events_0", Map.of("message", "New admin"));
        // The stored status is given in lower case, and the assertions expect it written back in
        // upper case.
        final SecurityEvent securityEvent = objectMapper.convertValue(Map.of("id", "64b7f0c2a1b2c3d4e5f60718", "event_id", "event-1",
                "event", Map.of("id", "event-1"), "status", "investigating", "owner", "alice"), SecurityEvent.class);

        // fromEventSummary merges the stored security event into the event, while fromEvent builds
        // a summary for an event that has no stored record.
        final JsonNode augmented = objectMapper.valueToTree(SecurityEventSummary.fromEventSummary(stored, securityEvent));
        final JsonNode asNew = objectMapper.valueToTree(SecurityEventSummary.fromEvent(unseen));

        assertThat(augmented.path("id").asText()).isEqualTo("event-1");
        assertThat(augmented.path("event").path("message").asText()).isEqualTo("Brute force");
        assertThat(augmented.path("status").asText()).isEqualTo("INVESTIGATING");
        assertThat(augmented.path("owner").asText()).isEqualTo("alice");
        // security_event_id carries the stored record's own id, which differs from the event id.
        assertThat(augmented.path("security_event_id").asText()).isEqualTo("64b7f0c2a1b2c3d4e5f60718");
        assertThat(augmented.path("is_security_event").asBoolean()).isTrue();
        assertThat(asNew.path("id").asText()).isEqualTo("event-2");
        // Without a stored record the status defaults to NEW and is_security_event is false.
        assertThat(asNew.path("status").asText()).isEqualTo("NEW");
        assertThat(asNew.path("is_security_event").asBoolean()).isFalse();
    }

    @Test
    void onlyFiltersOnTheStoredSecurityEventsColumnsNeedTheSecurityEventService() {
        // A filter on owner, a column of the stored security events, counts as needing the
        // extended capabilities.
        final EventList onOwner = EventList.builder().id("a").attributes(List.of(AttributeFilter.create("owner", List.of("alice")))).build();
        // Neither a filter on the event field priority nor a sort on status makes the list need
        // them.
        final EventList onEventFields = EventList.builder().id("b")
                .attributes(List.of(AttributeFilter.create("priority", List.of("3"))))
                .sort(new EventList.SortConfig("status", EventList.Direction.ASC))
                .build();

        assertThat(SecurityEventAugmentation.usesExtendedCapabilities(onOwner)).isTrue();
        assertThat(SecurityEventAugmentation.usesExtendedCapabilities(onEventFields)).isFalse();
    }
}
