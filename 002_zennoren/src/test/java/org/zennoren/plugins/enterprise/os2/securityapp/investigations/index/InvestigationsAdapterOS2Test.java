/*
 * Checks that the OpenSearch 2 investigations adapter removes a message by id with a single
 * delete-by-query across the given indices, and returns the server's deleted count. A loopback
 * HTTP server records each request's method, path and body. It answers every request with a fixed
 * delete-by-query response that reports one deleted document.
 */
package org.zennoren.plugins.enterprise.os2.securityapp.investigations.index;

import com.sun.net.httpserver.HttpServer;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.storage.opensearch2.OpenSearchClient;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** Removing a message of an investigation through the OpenSearch 2 client, against a search server played on 127.0.0.1. */
class InvestigationsAdapterOS2Test {
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    /**
     * Raw request bodies, in request order.
     */
    private final List<String> bodies = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // The request body is read in full before the answer is sent.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Of the counts here, only deleted is 1, and the adapter's return value is checked
            // against it.
            final byte[] answer = ("{\"took\":3,\"timed_out\":false,\"total\":1,\"updated\":0,\"created\":0,\"deleted\":1,"
                    + "\"batches\":1,\"version_conflicts\":0,\"noops\":0,\"retries\":{\"bulk\":0,\"search\":0},"
                    + "\"throttled_millis\":0,\"requests_per_second\":-1.0,\"throttled_until_millis\":0,\"failures\":[]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void aMessageIsDeletedByItsIdAcrossTheGivenIndicesAndTheDeletedCountIsReturned() throws Exception {
        // Try-with-resources closes the client before the recorded requests are checked; they are
        // already stored by then.
        try (OpenSearchClient client = new OpenSearchClient(HostSettings.of(Map.of(
                "root_password", "test-password",
                "password_secret", "test-password-secret-0123456789",
                "elasticsearch_hosts", "http://127.0.0.1:" + server.getAddress().getPort())))) {
            // The index names are passed as varargs and end up comma-joined in the request path.
            final long deleted = new InvestigationsAdapterOS2(client).deleteInvestigationMessage("msg-1", "test_0", "test_1");

            assertThat(deleted).isEqualTo(1);
        }
        assertThat(requests).containsExactly("POST /test_0,test_1/_delete_by_query");
        // The body is checked loosely: a match clause on _id carrying the message id.
        assertThat(bodies.getFirst()).contains("\"match\"").contains("\"_id\"").contains("\"msg-1\"");
    }
}
