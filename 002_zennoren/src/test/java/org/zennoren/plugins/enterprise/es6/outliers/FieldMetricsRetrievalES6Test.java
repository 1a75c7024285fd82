package org.zennoren.plugins.enterprise.es6.outliers;

import com.google.inject.AbstractModule;
import com.sun.net.httpserver.HttpServer;
import io.searchbox.client.JestClient;
import io.searchbox.client.JestClientFactory;
import io.searchbox.client.config.HttpClientConfig;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.outliers.aggregation.CreatingAggregation;
import org.zennoren.plugins.outliers.fieldmetrics.CompletedFieldMetricsAggregation;
import org.zennoren.plugins.outliers.fieldmetrics.CreateFieldMetricsAggregationCommand;
import org.zennoren.plugins.outliers.fieldmetrics.FieldMetricsAggregationCreator;
import org.zennoren.plugins.outliers.fieldmetrics.FieldMetricsStrategyModule;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** Field metrics baselines through the Elasticsearch 6 outliers module, against a search server played on 127.0.0.1. */
class FieldMetricsRetrievalES6Test {
    @TempDir
    Path dataDir;

    private HostInjector host;
    private HttpServer searchServer;
    /**
     * Written by the server's handler thread and read by the test after create() returns.
     */
    private final List<String> requests = new ArrayList<>();

    /**
     * The common top of an Elasticsearch 6 search response, in which hits.total is a plain number,
     * with no hits.
     */
    private static final String HITS = "\"took\":1,\"timed_out\":false,\"_shards\":{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0},"
            + "\"hits\":{\"total\":0,\"max_score\":0.0,\"hits\":[]}";
    /**
     * The first page carries an after_key and two hourly buckets, "Alice" with value 2.0 over 2
     * documents and "alice" with value 6.0 over 4 documents. The second page has no after_key,
     * which ends the paging. The test expects them merged into one row "alice", with average
     * (2.0+6.0)/2 = 4.0 and count 2+4 = 6.
     */
    private static final List<String> PAGES = List.of(
            "{" + HITS + ",\"aggregations\":{\"hourly_buckets\":{\"after_key\":{\"group_field_source-user\":\"alice\",\"timestamp_field_source\":1500003600000},"
                    + "\"buckets\":[{\"key\":{\"group_field_source-user\":\"Alice\",\"timestamp_field_source\":1500000000000},\"doc_count\":2,\"metric_aggregation\":{\"value\":2.0}},"
                    + "{\"key\":{\"group_field_source-user\":\"alice\",\"timestamp_field_source\":1500003600000},\"doc_count\":4,\"metric_aggregation\":{\"value\":6.0}}]}}}",
            "{" + HITS + ",\"aggregations\":{\"hourly_buckets\":{\"buckets\":[]}}}");

    @AfterEach
    void stop() {
        if (host != null) {
            host.close();
        }
        if (searchServer != null) {
            searchServer.stop(0);
        }
    }

    @Test
    void pagesUntilNoAfterKeyAndAveragesHourlyValuesPerGroup() throws IOException {
        searchServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        searchServer.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The first request gets page 0 and every later one gets page 1, because the index is
            // capped at PAGES.size() - 1.
            final byte[] response = PAGES.get(Math.min(requests.size(), PAGES.size()) - 1).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        searchServer.start();
        final JestClientFactory factory = new JestClientFactory();
        // Port 0 was given to HttpServer.create, so the real port is read back from the started
        // server.
        factory.setHttpClientConfig(new HttpClientConfig.Builder("http://127.0.0.1:" + searchServer.getAddress().getPort()).build());
        final JestClient jestClient = factory.getObject();

        // The search_version setting selects Elasticsearch 6.8.23, to match OutliersES6Module.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "search_version", "Elasticsearch:6.8.23")),
                List.of(new FieldMetricsStrategyModule(), new OutliersES6Module(), new AbstractModule() {
                    @Override
                    protected void configure() {
                        // the host's Elasticsearch 6 storage binds the Jest client; here it points at the played server
                        bind(JestClient.class).toInstance(jestClient);
                    }
                }));
        host.start();

        final CreateFieldMetricsAggregationCommand command = CreateFieldMetricsAggregationCommand.Builder.createDefault()
                .timerange(RelativeRange.create(7200)).streams(Set.of("s1")).query("source:web")
                .aggregationType(CreateAggregationCommand.AggregationType.avg)
                .groupFields(new LinkedHashSet<>(List.of("user"))).metricField("bytes").build();
        final CompletedFieldMetricsAggregation results = (CompletedFieldMetricsAggregation) host.getInstance(FieldMetricsAggregationCreator.class)
                .create(CreatingAggregation.create(command), command).results();

        // Exactly two requests show that paging stopped at the page without after_key rather than
        // asking again.
        assertThat(requests).hasSize(2);
        // The first request must carry the query, the avg metric and a one-hour interval.
        assertThat(requests.get(0)).contains("source:web", "\"avg\"", "\"interval\":\"1h\"");
        // The second request must carry an "after" that holds the first page's after_key
        // timestamp.
        assertThat(requests.get(1)).contains("\"after\"", "1500003600000");
        assertThat(results.rows()).hasSize(1);
        assertThat(results.rows().get(0).key()).containsExactly("alice");
        assertThat(results.rows().get(0).average()).isEqualTo(4.0);
        assertThat(results.rows().get(0).count()).isEqualTo(6);
    }
}
