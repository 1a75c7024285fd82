/*
 * Starts one host for the whole class with the license, outliers and three strategy modules, then
 * checks the baseline aggregation resource from three sides: an HTTP POST to
 * outliers/aggregations, the ObjectMapper's reading of a create command, and the rows-format
 * migration run against the baselines collection. The host is built and started once in startHost
 * and closed in stopHost. All tests share its HTTP endpoint, its ObjectMapper and its MongoDB
 * data.
 */
package org.zennoren.plugins.outliers.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.mongodb.client.MongoCollection;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.zennoren.plugins.outliers.migrations.V20201005102800_MigrateRowsFormatInCompletedBaselines;
import com.google.inject.multibindings.MapBinder;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.storage.SearchVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.outliers.OutliersModule;
import org.zennoren.plugins.outliers.fieldmetrics.CreateFieldMetricsAggregationCommand;
import org.zennoren.plugins.outliers.fieldmetrics.FieldMetricsRetrieval;
import org.zennoren.plugins.outliers.fieldmetrics.FieldMetricsStrategyModule;
import org.zennoren.plugins.outliers.metricgroup.MetricGroupRetrieval;
import org.zennoren.plugins.outliers.metricgroup.MetricGroupStrategyModule;
import org.zennoren.plugins.outliers.pdf.PDFRetrieval;
import org.zennoren.plugins.outliers.pdf.PDFStrategyModule;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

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
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The outliers module's baseline resource, served by the host with the strategy modules installed. */
class AggregationsResourceTest {
    /**
     * JUnit creates this directory once for the class because the field is static, and it is
     * handed to the host as its data_dir.
     */
    @TempDir
    static Path dataDir;

    /**
     * Built and started in startHost before any test runs and closed in stopHost after the last
     * one; every test reaches the host's services and HTTP endpoint through it.
     */
    private static HostInjector host;
    /**
     * One client serves every request of the class; it is pinned to HTTP/1.1 rather than left to
     * negotiate the version.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * A field_metrics create command averaging took_ms per source over the last 3600 seconds of
     * stream s1; the test at 103 derives its invalid variant by replacing the quoted "avg", so
     * that token must stay spelled exactly so.
     */
    private static final String FIELD_METRICS_COMMAND = """
            {"strategy":"field_metrics","timerange":{"type":"relative","range":3600},"streams":["s1"],
             "query":"","agg_type":"avg","group_fields":["source"],"metric_field":"took_ms"}""";

    @BeforeAll
    static void startHost() {
        // The settings give the root password that post sends as Basic credentials and a port of
        // 0, and requests build their URI from host.getBaseUri() rather than from a fixed port.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "search_version", "Elasticsearch:7.10.2")),
                List.of(new LicensePluginModule(), new OutliersModule(), new FieldMetricsStrategyModule(),
                        new MetricGroupStrategyModule(), new PDFStrategyModule(),
                        // the version-bound retrievals come from the search-server part; none is installed here
                        new AbstractModule() {
                            @Override
                            protected void configure() {
                                // Declaring each map binder with no entries still binds an empty
                                // map of its type in Guice, so whatever injects these retrieval
                                // maps can be built without any search-server module.
                                MapBinder.newMapBinder(binder(), SearchVersion.class, FieldMetricsRetrieval.class);
                                MapBinder.newMapBinder(binder(), SearchVersion.class, MetricGroupRetrieval.class);
                                MapBinder.newMapBinder(binder(), SearchVersion.class, PDFRetrieval.class);
                            }
                        }));
        // Started before any test so the HTTP resource is being served when post is first called.
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Sends the body as JSON to the outliers/aggregations path under the host's base URI and
     * returns the response with its body read as a string; it does not check the status.
     */
    private static HttpResponse<String> post(String body) throws Exception {
        // The credentials are admin with the root_password from startHost; changing either setting
        // breaks every HTTP test.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "outliers/aggregations"))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void refusesBaselineWithoutAnomalyLicence() throws Exception {
        final HttpResponse<String> response = post(FIELD_METRICS_COMMAND);

        // No license is given in the host settings, and the test expects 402 Payment Required with
        // a body naming the /license/anomaly path.
        assertThat(response.statusCode()).isEqualTo(402);
        assertThat(response.body()).contains("/license/anomaly");
    }

    @Test
    void readsCommandByStrategyAndRejectsCountWithMetricField() throws Exception {
        final ObjectMapper objectMapper = host.getInstance(ObjectMapper.class);

        // The abstract CreateAggregationCommand is read with the host's ObjectMapper, and the
        // strategy value field_metrics must select the field-metrics subtype.
        assertThat(objectMapper.readValue(FIELD_METRICS_COMMAND, CreateAggregationCommand.class))
                .isInstanceOf(CreateFieldMetricsAggregationCommand.class);
        // The same command with agg_type COUNT while metric_field is still took_ms; reading must
        // fail with the message about count and a metric field.
        assertThatThrownBy(() -> objectMapper.readValue(FIELD_METRICS_COMMAND.replace("\"avg\"", "\"COUNT\""), CreateAggregationCommand.class))
                .hasMessageContaining("count must not have a metric field");
    }

    @Test
    void migrationWrapsSingleRowKeysOfCompletedBaselinesIntoLists() {
        // The documents go straight into the collection named by
        // AggregationsResource.COLLECTION_NAME, the one the migration is expected to rewrite.
        final MongoCollection<Document> baselines = host.getInstance(MongoConnection.class).getMongoDatabase()
                .getCollection(AggregationsResource.COLLECTION_NAME);
        // A completed baseline mixing a bare string key with a key that is already a list, to show
        // both end up as lists and none is wrapped twice.
        baselines.insertOne(new Document("state", "Completed").append("results",
                new Document("rows", List.of(new Document("key", "alice"), new Document("key", List.of("bob"))))));
        // The same row shape in a baseline still Creating; the migration should leave it alone.
        baselines.insertOne(new Document("state", "Creating").append("results",
                new Document("rows", List.of(new Document("key", "carol")))));
        // Completed, but its results name the pdf strategy; the test expects this one untouched
        // too.
        baselines.insertOne(new Document("state", "Completed").append("results",
                new Document("strategy", "pdf").append("rows", List.of(new Document("key", "dave")))));

        // The migration is taken from the injector and its upgrade run directly.
        host.getInstance(V20201005102800_MigrateRowsFormatInCompletedBaselines.class).upgrade();

        // An unsorted first() for state Completed, expected to give the first document inserted
        // above rather than the pdf one that also has that state.
        final Document completed = baselines.find(new Document("state", "Completed")).first();
        // "alice" becomes ["alice"], and ["bob"] stays a one-element list instead of becoming
        // [["bob"]].
        assertThat(completed.get("results", Document.class).getList("rows", Document.class))
                .extracting(row -> row.get("key")).containsExactly(List.of("alice"), List.of("bob"));
        final Document creating = baselines.find(new Document("state", "Creating")).first();
        assertThat(creating.get("results", Document.class).getList("rows", Document.class).get(0).get("key")).isEqualTo("carol");
        // Found through results.strategy because its state is the same as the first completed
        // document's.
        final Document pdf = baselines.find(new Document("results.strategy", "pdf")).first();
        assertThat(pdf.get("results", Document.class).getList("rows", Document.class).get(0).get("key")).isEqualTo("dave");
    }
}
