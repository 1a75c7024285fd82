/*
 * Runs the enterprise telemetry against a host started with the license and telemetry modules. One
 * test reads the user telemetry over HTTP, authenticated as the admin user. The other tests write
 * raw documents straight into MongoDB collections, ask a metrics supplier for its result, and drop
 * those collections in a finally block so the seeded data does not outlive the test. All tests
 * share one host and one HTTP client.
 */
package org.zennoren.plugins.telemetry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.telemetry.suppliers.DataTieringMetricsSupplier;
import org.zennoren.plugins.telemetry.suppliers.IlluminateMetricsSupplier;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** The enterprise telemetry, as the host's telemetry endpoint serves it with the module installed as the program does. */
class TelemetryEnterpriseModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * A single HTTP/1.1 client is reused by every request in the class.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new TelemetryEnterpriseModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Returns the raw collection from the host's database. Going around the services lets the
     * tests insert exactly the documents the suppliers count.
     */
    private static com.mongodb.client.MongoCollection<Document> collection(String name) {
        return host.getInstance(MongoConnection.class).getMongoDatabase().getCollection(name);
    }

    @Test
    void userTelemetryHasLicencesTeamsAndMetrics() throws Exception {
        // Basic authentication sends base64 of "user:password". The password here must match
        // root_password in the host settings above, or the request is refused.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "telemetry/user"))
                .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());

        assertThat(response.statusCode()).isEqualTo(200);
        final JsonNode body = new ObjectMapper().readTree(response.body());
        // On a fresh host the license list is an empty array, the team count is zero and the
        // investigation count is zero. The data tiering section is present even so.
        assertThat(body.get("license").isArray()).isTrue();
        assertThat(body.get("license")).isEmpty();
        assertThat(body.get("teams_count").asInt()).isZero();
        assertThat(body.get("metrics").get("Investigations Metrics").get("investigations_count").asLong()).isZero();
        assertThat(body.get("metrics").has("Data Tiering Metrics")).isTrue();
    }

    @Test
    void dataTieringCountsIndexSetsPerTieringType() {
        // This seeds two "hot_only" sets, one "hot_warm" set and one set with no data_tiering.
        // That gives the per-type counts 2 and 1, 3 sets with tiering and 1 without. The counts
        // are compared as Long values.
        collection("index_sets").insertMany(List.of(
                new Document("title", "a").append("data_tiering", new Document("type", "hot_only")),
                new Document("title", "b").append("data_tiering", new Document("type", "hot_only")),
                new Document("title", "c").append("data_tiering", new Document("type", "hot_warm")),
                new Document("title", "d")));
        try {
            final Map<String, Object> metrics = host.getInstance(DataTieringMetricsSupplier.class).get().orElseThrow().metrics();

            assertThat(metrics).containsEntry("index_sets_tiering_hot_only", 2L)
                    .containsEntry("index_sets_tiering_hot_warm", 1L)
                    .containsEntry("index_sets_with_data_tiering", 3L)
                    .containsEntry("index_sets_without_data_tiering", 1L);
        } finally {
            // The collection is dropped even when an assertion fails, so the seeded sets do not
            // reach other tests.
            collection("index_sets").drop();
        }
    }

    @Test
    void illuminateReportsOnlyTheEnabledBundle() {
        final IlluminateMetricsSupplier supplier = host.getInstance(IlluminateMetricsSupplier.class);
        // At first only a disabled bundle exists, so the supplier must return nothing.
        collection("illuminate_bundle").insertOne(new Document("version", "1.0").append("enabled", false).append("packs", List.of("x")));
        try {
            assertThat(supplier.get()).isEmpty();

            // Once an enabled bundle is present, its version is reported and its two pack
            // documents are counted. That count is compared as an Integer, not a Long, because
            // containsEntry uses equals.
            collection("illuminate_bundle").insertOne(new Document("version", "2.1").append("enabled", true)
                    .append("packs", List.of(new Document("id", "p1"), new Document("id", "p2"))));

            assertThat(supplier.get().orElseThrow().metrics())
                    .containsEntry("illuminate_version", "2.1")
                    .containsEntry("illuminate_packs_count", 2);
        } finally {
            collection("illuminate_bundle").drop();
        }
    }
}
