/*
 * Builds IndexTools from an ElasticsearchConfiguration whose hosts point at a loopback HttpServer.
 * The server records each request as "METHOD URI BODY" and answers it with the next prepared
 * response and the current status. A DELETE always gets "{}" with 200 and does not consume a
 * prepared response. Each test fills responses (and sets status) before calling IndexTools, then
 * checks requests.
 */
package org.zennoren.plugins.archive.indexer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.repositories.InMemoryRepository;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.indexer.BatchSizeTooLargeException;
import org.graylog2.indexer.ParentCircuitBreakingException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** IndexTools against a search server played on 127.0.0.1. */
class IndexToolsTest {
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Used for every non-DELETE reply, so one test can switch it between calls.
     */
    private int status = 200;
    private List<String> responses;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        // Each non-DELETE request consumes one prepared response, so a test must queue one for
        // every search or scroll it expects.
        final String response = exchange.getRequestMethod().equals("DELETE") ? "{}" : responses.remove(0);
        final byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(exchange.getRequestMethod().equals("DELETE") ? 200 : status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private IndexTools indexTools() throws Exception {
        final ElasticsearchConfiguration configuration = new ElasticsearchConfiguration();
        // JadConfig parses the in-memory "elasticsearch_hosts" into the configuration the same way
        // real settings are parsed.
        new JadConfig(new InMemoryRepository(Map.of("elasticsearch_hosts", "http://127.0.0.1:" + server.getAddress().getPort())), configuration).process();
        return new IndexTools(configuration, objectMapper);
    }

    /**
     * The total is fixed at 3 whatever the messages; with no messages the hits array is empty,
     * which is the page that ends a scroll.
     */
    private static String hits(String scrollId, String... messages) {
        final StringBuilder hits = new StringBuilder();
        for (String message : messages) {
            hits.append(hits.isEmpty() ? "" : ",").append("{\"_source\":{\"message\":\"").append(message).append("\"}}");
        }
        return "{\"_scroll_id\":\"" + scrollId + "\",\"hits\":{\"total\":{\"value\":3},\"hits\":[" + hits + "]}}";
    }

    @Test
    void scrollsUntilTheServerHasNoMoreHitsAndClearsTheScroll() throws Exception {
        // Trace: the first page holds a and b with id s1, the scroll call returns c with s2, and
        // the empty page stops the loop. That gives a total of 3 and a final clear of scroll s2.
        responses = new ArrayList<>(List.of(hits("s1", "a", "b"), hits("s2", "c"), hits("s2")));
        final List<Object> messages = new ArrayList<>();

        // Batch size 2 and a stream filter, a consumer that keeps returning true, a single slice
        // and a null slice id, so no slice clause is sent.
        final long total = indexTools().scrollIndices(Set.of("test_0"), Optional.of(Set.of("stream-1")), 2,
                documents -> {
                    documents.forEach(d -> messages.add(d.getFields().get("message")));
                    return true;
                }, 1, null);

        assertThat(total).isEqualTo(3);
        assertThat(messages).containsExactly("a", "b", "c");
        assertThat(requests.get(0)).startsWith("POST /test_0/_search?scroll=1m ")
                .contains("\"size\":2").contains("\"terms\":{\"streams\":[\"stream-1\"]}").doesNotContain("slice");
        assertThat(requests.get(1)).contains("\"scroll_id\":\"s1\"");
        assertThat(requests.getLast()).startsWith("DELETE /_search/scroll").contains("s2");
    }

    @Test
    void stopsWhenTheConsumerSaysSoAndReadsOnlyItsSlice() throws Exception {
        responses = new ArrayList<>(List.of(hits("s1", "a", "b"), hits("s2", "c")));

        // The consumer returns false after the first page, so no scroll call follows. Four slices
        // with id 1 send {"id":1,"max":4}, and no stream filter gives match_all.
        indexTools().scrollIndices(Set.of("test_0"), Optional.empty(), 2, documents -> false, 4, 1);

        assertThat(requests).hasSize(2);
        assertThat(requests.get(0)).contains("\"slice\":{\"id\":1,\"max\":4}").contains("match_all");
        assertThat(requests.get(1)).startsWith("DELETE");
    }

    @Test
    void aTrippedCircuitBreakerOrATooLargeRequestAsksForASmallerBatch() throws Exception {
        // A 429 whose error type is circuit_breaking_exception becomes
        // ParentCircuitBreakingException carrying the reason.
        status = 429;
        responses = new ArrayList<>(List.of("{\"error\":{\"type\":\"circuit_breaking_exception\",\"reason\":\"too much data\"}}"));
        assertThatThrownBy(() -> indexTools().countDocuments(Set.of("test_0"), Optional.empty()))
                .isInstanceOf(ParentCircuitBreakingException.class).hasMessageContaining("too much data");

        // A 413 with an empty body becomes BatchSizeTooLargeException.
        status = 413;
        responses = new ArrayList<>(List.of(""));
        assertThatThrownBy(() -> indexTools().scrollIndices(Set.of("test_0"), Optional.empty(), 5000, d -> true, 1, null))
                .isInstanceOf(BatchSizeTooLargeException.class);

        // Any other error status becomes IllegalStateException with the server's reason.
        status = 500;
        responses = new ArrayList<>(List.of("{\"error\":{\"type\":\"index_not_found_exception\",\"reason\":\"no such index\"}}"));
        assertThatThrownBy(() -> indexTools().countDocuments(Set.of("test_0"), Optional.empty()))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("no such index");
    }

    @Test
    void histogramCountsPerBucketAndValue() throws Exception {
        // Two buckets keyed 0 and 86400000 ms, each holding per-source document counts.
        responses = new ArrayList<>(List.of("{\"aggregations\":{\"histogram\":{\"buckets\":["
                + "{\"key\":0,\"values\":{\"buckets\":[{\"key\":\"host-a\",\"doc_count\":3},{\"key\":\"host-b\",\"doc_count\":1}]}},"
                + "{\"key\":86400000,\"values\":{\"buckets\":[{\"key\":\"host-a\",\"doc_count\":5}]}}]}}}"));

        final var histogram = indexTools().sourceHistogram(Set.of("test_0"), Optional.empty(), 86400000L);

        assertThat(histogram).hasSize(2);
        // One value map per bucket, in bucket order.
        assertThat(histogram.values()).containsExactly(Map.of("host-a", 3L, "host-b", 1L), Map.of("host-a", 5L));
        // The interval is sent in milliseconds, and the values are grouped by the "source" field.
        assertThat(requests.get(0)).contains("\"fixed_interval\":\"86400000ms\"").contains("\"field\":\"source\"");
    }
}
