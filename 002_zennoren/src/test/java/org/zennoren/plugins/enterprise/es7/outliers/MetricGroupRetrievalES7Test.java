/*
 * Runs a metric group aggregation through MetricGroupStrategyModule and every module of
 * EnterpriseES7Plugin, with elasticsearch_hosts pointing at a local port. In the first test an
 * HttpServer answers with three canned Elasticsearch 7 pages in turn and records each request
 * body. The second test points the host at a port where nothing is listening and expects the
 * baseline error. startHost must be called after the search server is bound, because the port goes
 * into the settings.
 */
package org.zennoren.plugins.enterprise.es7.outliers;

import com.sun.net.httpserver.HttpServer;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.enterprise.es7.EnterpriseES7Plugin;
import org.zennoren.plugins.outliers.aggregation.CreatingAggregation;
import org.zennoren.plugins.outliers.metricgroup.CompletedMetricGroupAggregation;
import org.zennoren.plugins.outliers.metricgroup.CreateMetricGroupAggregationCommand;
import org.zennoren.plugins.outliers.metricgroup.MetricGroupAggregationCreator;
import org.zennoren.plugins.outliers.metricgroup.MetricGroupStrategyModule;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Metric group baselines through the Elasticsearch 7 plug-in's modules as the host joins them, against a search server played on 127.0.0.1. */
class MetricGroupRetrievalES7Test {
    @TempDir
    Path dataDir;

    private HostInjector host;
    private HttpServer searchServer;
    private final List<String> requests = new ArrayList<>();

    /**
     * The common top of an Elasticsearch 7 response, in which hits.total is an object with value
     * and relation, and max_score is null.
     */
    private static final String EMPTY_HITS = "\"took\":1,\"timed_out\":false,\"_shards\":{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0},"
            + "\"hits\":{\"total\":{\"value\":0,\"relation\":\"eq\"},\"max_score\":null,\"hits\":[]}";
    /**
     * The first page has one bucket "Alice" with an average of 100.0 and an after_key of "bob".
     */
    private static final String FIRST_PAGE = "{" + EMPTY_HITS + ",\"aggregations\":{\"composite#groups\":{"
            + "\"after_key\":{\"group_field_source-user\":\"bob\"},"
            + "\"buckets\":[{\"key\":{\"group_field_source-user\":\"Alice\"},\"doc_count\":3,\"avg#metric_aggregation\":{\"value\":100.0}}]}}}";
    /**
     * The second page has one bucket "bob" with an average of 10.0.
     */
    private static final String SECOND_PAGE = "{" + EMPTY_HITS + ",\"aggregations\":{\"composite#groups\":{"
            + "\"after_key\":{\"group_field_source-user\":\"bob\"},"
            + "\"buckets\":[{\"key\":{\"group_field_source-user\":\"bob\"},\"doc_count\":1,\"avg#metric_aggregation\":{\"value\":10.0}}]}}}";
    // the client reads the last bucket's key as the after key, so only an empty page ends the paging
    private static final String EMPTY_PAGE = "{" + EMPTY_HITS + ",\"aggregations\":{\"composite#groups\":{\"buckets\":[]}}}";
    /**
     * The handler answers the nth request with PAGES[n-1], and any request after the third gets
     * EMPTY_PAGE again.
     */
    private static final List<String> PAGES = List.of(FIRST_PAGE, SECOND_PAGE, EMPTY_PAGE);

    @AfterEach
    void stop() {
        if (host != null) {
            host.close();
        }
        if (searchServer != null) {
            searchServer.stop(0);
        }
    }

    /**
     * The strategy module comes first, followed by the plug-in's modules in the order modules()
     * returns them.
     */
    private void startHost(int searchPort) {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "search_version", "Elasticsearch:7.10.2",
                "elasticsearch_hosts", "http://127.0.0.1:" + searchPort)),
                Stream.concat(Stream.of(new MetricGroupStrategyModule()), new EnterpriseES7Plugin().modules().stream()).toList());
        host.start();
    }

    private static CreateMetricGroupAggregationCommand command() {
        // The query is empty, the range is 3600 seconds, and the log10 flag is set, which the
        // expected rows below depend on.
        return CreateMetricGroupAggregationCommand.Builder.createDefault()
                .timerange(RelativeRange.create(3600)).streams(Set.of("s1")).query("")
                .aggregationType(CreateAggregationCommand.AggregationType.avg)
                .groupFields(new LinkedHashSet<>(List.of("user"))).metricField("bytes")
                .flags(Set.of(CreateAggregationCommand.Flags.log10)).build();
    }

    @Test
    void pagesThroughCompositeBucketsAndBuildsTheBaseline() throws IOException {
        searchServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        searchServer.createContext("/", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(body);
            final byte[] response = PAGES.get(Math.min(requests.size(), PAGES.size()) - 1).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        searchServer.start();
        startHost(searchServer.getAddress().getPort());

        final CreateMetricGroupAggregationCommand command = command();
        final CompletedMetricGroupAggregation results = (CompletedMetricGroupAggregation) host.getInstance(MetricGroupAggregationCreator.class)
                .create(CreatingAggregation.create(command), command).results();

        // Three requests are expected: one for each page with a bucket, and a third that receives
        // the empty page.
        assertThat(requests).hasSize(3);
        // The first request must ask for no hits (size 0), aggregate the bytes field, use the
        // timestamp field, and carry no after key.
        assertThat(requests.get(0)).contains("\"size\":0", "\"field\":\"bytes\"", "\"timestamp\"").doesNotContain("\"after\"");
        // The second request must carry after = {group_field_source-user: "bob"}.
        assertThat(requests.get(1)).contains("\"after\":{\"group_field_source-user\":\"bob\"}");
        // With log10 applied, 100.0 becomes 2.0 and 10.0 becomes 1.0, and "Alice" is expected as
        // "alice", in page order.
        assertThat(results.rows()).containsExactly(
                CompletedMetricGroupAggregation.Row.create(List.of("alice"), 2.0),
                CompletedMetricGroupAggregation.Row.create(List.of("bob"), 1.0));
    }

    @Test
    void failsWithTheBaselineErrorWhenNoSearchServerAnswers() throws IOException {
        // Binding port 0 gets a free port, and closing the socket releases it, so a connection
        // there will normally be refused.
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        startHost(closedPort);

        final CreateMetricGroupAggregationCommand command = command();
        // The failure must surface as an ElasticsearchException carrying the baseline creation
        // message.
        assertThatThrownBy(() -> host.getInstance(MetricGroupAggregationCreator.class).create(CreatingAggregation.create(command), command))
                .isInstanceOf(ElasticsearchException.class)
                .hasMessageContaining("Unable to retrieve results for baseline creation!");
    }
}
