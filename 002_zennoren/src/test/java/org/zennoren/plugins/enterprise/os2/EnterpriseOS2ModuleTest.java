package org.zennoren.plugins.enterprise.os2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.graylog2.Configuration;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.datatiering.DataTieringChecker;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.messages.IndexingError;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.IndexingSuccess;
import org.graylog2.storage.SearchVersion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.ArchivePluginModule;
import org.zennoren.plugins.datatiering.EnterpriseModuleDataTiering;
import org.zennoren.plugins.enterprise.os2.securityapp.AnomalyClientAdapterOS2;
import org.zennoren.plugins.enterprise.os2.securityapp.SecurityEventsTechniquesHistogramAdapterOS2;
import org.zennoren.plugins.enterprise.os2.securityapp.investigations.index.InvestigationsAdapterOS2;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.anomaly.AnomalyClientAdapterProvider;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapterProvider;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationsAdapterProvider;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetric;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexerProvider;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The OpenSearch 2 adapters bound for the host's search version, and the snapshot adapter joined
 * to data tiering as the host installs the modules, with the search server's snapshot API played
 * on 127.0.0.1.
 */
class EnterpriseOS2ModuleTest {
    /**
     * Used both to read request bodies in the handler and to build the repository JSON it returns.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @TempDir
    Path dataDir;

    private HttpServer searchServer;
    private HostInjector host;
    /**
     * The played server's repository store, filled by PUT /_snapshot/{name} and returned by GET
     * /_snapshot.
     */
    private final ObjectNode repositories = MAPPER.createObjectNode();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<JsonNode> indexed = new CopyOnWriteArrayList<>();
    /**
     * The test changes this value while the host is running, and the handler reads it on its own
     * thread, so the field is volatile.
     */
    private volatile String nodeRoles = "[\"data\",\"search\"]";

    @BeforeEach
    void start() throws IOException {
        searchServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        searchServer.createContext("/", this::answer);
        searchServer.start();
        // The same Configuration instance is handed to the archive module and to the data tiering
        // checker.
        final Configuration configuration = new Configuration(false, dataDir);
        // The settings name OpenSearch 2.19.0, while the module itself is built with version
        // 2.0.0.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "search_version", "OpenSearch:2.19.0",
                "elasticsearch_hosts", "http://127.0.0.1:" + searchServer.getAddress().getPort(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(),
                        new ArchivePluginModule(new ElasticsearchConfiguration(), configuration),
                        new EnterpriseModuleDataTiering(new DataTieringChecker(new FeatureFlags(Set.of()), configuration)),
                        new EnterpriseOS2Module(SearchVersion.opensearch(2, 0, 0))));
        host.start();
    }

    @AfterEach
    void stop() {
        host.close();
        searchServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String method = exchange.getRequestMethod();
        calls.add(method + " " + path);
        String body = "{}";
        // Reports a single node "n1" with the current roles and /srv/warm as its only repo path.
        if (path.equals("/_nodes")) {
            body = "{\"nodes\":{\"n1\":{\"roles\":" + nodeRoles + ",\"settings\":{\"path\":{\"repo\":[\"/srv/warm\"]}},\"plugins\":[]}}}";
        } else if (path.equals("/_snapshot") && method.equals("GET")) {
            body = repositories.toString();
        } else if (path.matches("/_snapshot/[^/_]+") && method.equals("PUT")) {
            final String name = path.substring("/_snapshot/".length());
            final var request = MAPPER.readTree(exchange.getRequestBody());
            // Only the type and settings of the request are kept, under the repository name.
            repositories.set(name, MAPPER.createObjectNode().put("type", request.path("type").asText()).set("settings", request.path("settings")));
            body = "{\"acknowledged\":true}";
        } else if (path.matches("/_snapshot/[^/_]+") && method.equals("GET")) {
            final String name = path.substring("/_snapshot/".length());
            body = MAPPER.createObjectNode().set(name, repositories.get(name)).toString();
        } else if (path.endsWith("/_doc") && method.equals("POST")) {
            final JsonNode document = MAPPER.readTree(exchange.getRequestBody());
            indexed.add(document);
            // Only a document whose entity_id is "inv-new" is reported as "created"; every other
            // document is reported as "updated".
            final String result = document.path("entity_id").asText().equals("inv-new") ? "created" : "updated";
            body = "{\"_index\":\"m\",\"_id\":\"1\",\"_version\":1,\"result\":\"" + result
                    + "\",\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0},\"_seq_no\":0,\"_primary_term\":1}";
        }
        // Any path not matched above gets 200 with "{}".
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Signs in as admin with the root_password from the host settings.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return CLIENT.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    private URI uri(String path) {
        // Plain string joining, so the base URI must end with a slash.
        return URI.create(host.getBaseUri() + "datatiering/repositories" + path);
    }

    @Test
    void createsTheRepositoryThroughTheSnapshotApiOfTheSearchServer() throws Exception {
        // Creates an fs repository named warm at /srv/warm, the same path that /_nodes reports as
        // a repo path.
        final HttpResponse<String> response = send(HttpRequest.newBuilder(uri(""))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"fs\",\"name\":\"warm\",\"location\":\"/srv/warm\"}")));

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"name\":\"warm\"").contains("\"location\":\"/srv/warm\"");
        // The resource must have read node info and then stored the repository through the
        // snapshot API.
        assertThat(calls).contains("GET /_nodes", "PUT /_snapshot/warm");
        assertThat(repositories.path("warm").path("type").asText()).isEqualTo("fs");
        assertThat(repositories.path("warm").path("settings").path("location").asText()).isEqualTo("/srv/warm");
    }

    @Test
    void theClusterIsNotReadyWithoutANodeThatCanHoldRestoredSnapshots() throws Exception {
        final String ready = send(HttpRequest.newBuilder(uri("/readiness"))).body();
        // Dropping the search role leaves no node able to hold restored snapshots, so the second
        // readiness check must fail.
        nodeRoles = "[\"data\"]";
        final String notReady = send(HttpRequest.newBuilder(uri("/readiness"))).body();

        assertThat(ready).contains("\"ready\":true").contains("\"fs\"");
        assertThat(notReady).contains("\"ready\":false").contains("\"restored_snapshots_assignable\":false");
    }

    @Test
    void theSecurityAppAdaptersAreTheOpenSearch2OnesForTheDetectedVersion() {
        // Each provider must return the OpenSearch 2 adapter for the bound version.
        assertThat(host.getInstance(SecurityEventsTechniquesHistogramAdapterProvider.class).get())
                .isInstanceOf(SecurityEventsTechniquesHistogramAdapterOS2.class);
        assertThat(host.getInstance(AnomalyClientAdapterProvider.class).get()).isInstanceOf(AnomalyClientAdapterOS2.class);
        assertThat(host.getInstance(InvestigationsAdapterProvider.class).get()).isInstanceOf(InvestigationsAdapterOS2.class);
    }

    @Test
    void eachMetricIsIndexedOnItsOwnAndOnlyACreatedDocumentCountsAsWritten() {
        final SecurityAppMetric created = metric("inv-new");
        final SecurityAppMetric updated = metric("inv-old");

        final IndexingResults results = host.getInstance(SecurityAppMetricsIndexerProvider.class).get()
                .index("security-app-metrics", Set.of(created, updated));

        // Only the created document counts as a success; the one the server reports as updated is
        // returned as an error with its metric.
        assertThat(results.successes()).extracting(IndexingSuccess::message).containsExactly(created);
        assertThat(results.errors()).extracting(IndexingError::message).containsExactly(updated);
        // Two single-document POSTs, one per metric, to the named index.
        assertThat(calls).filteredOn(call -> call.endsWith("/_doc")).containsExactly(
                "POST /security-app-metrics/_doc", "POST /security-app-metrics/_doc");
        // No sent document carries an id field, and each one's entity_type is investigation.
        assertThat(indexed).allSatisfy(document -> assertThat(document.has("id")).isFalse())
                .extracting(document -> document.path("entity_type").asText()).containsOnly("investigation");
    }

    private static SecurityAppMetric metric(String investigationId) {
        // An anonymous subclass supplies metricName, so both metrics are named dwell_time.
        return new SecurityAppMetric(investigationId, SecurityAppMetric.EntityType.INVESTIGATION) {
            @Override
            public String metricName() {
                return "dwell_time";
            }
        };
    }
}
