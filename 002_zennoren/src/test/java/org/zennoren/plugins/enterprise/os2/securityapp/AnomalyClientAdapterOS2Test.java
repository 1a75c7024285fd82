/*
 * Checks the OpenSearch 2 anomaly detector adapter against a loopback HTTP server. The server
 * records each request's method, path and Authorization header, and answers with whatever status
 * and body the test set beforehand. Each adapter is built from host settings whose search host URL
 * may carry user info and whose indexer token may be set. This lets the tests see which
 * credentials are sent and how error answers turn into exceptions.
 */
package org.zennoren.plugins.enterprise.os2.securityapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import okhttp3.OkHttpClient;
import org.graylog2.configuration.SearchIndexerHostsService;
import org.graylog2.host.HostSettings;
import org.graylog2.security.jwt.IndexerJwtAuthToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.anomaly.OpenSearchClientException;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The OpenSearch 2 anomaly detector client, against a search server played on 127.0.0.1. */
class AnomalyClientAdapterOS2Test {
    private HttpServer server;
    /**
     * Filled in request order by the server thread and read after the adapter call returns.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<String> authorizations = new ArrayList<>();
    /**
     * Mutable answer: a test changes status and body before a call, and the handler reads them
     * when the request arrives.
     */
    private int status = 200;
    private String body = "";

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // An empty body is answered with length -1, which tells the server there is no
            // response body; otherwise the exact byte count is declared.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private AnomalyClientAdapterOS2 adapter(String userInfo, String token) {
        // A mutable copy, so the host URL and token can be added with put.
        final Map<String, String> settings = new HashMap<>(Map.of(
                "root_password", "test-password",
                "password_secret", "test-password-secret-0123456789"));
        settings.put("elasticsearch_hosts", "http://" + userInfo + "127.0.0.1:" + server.getAddress().getPort());
        settings.put("indexer_auth_token", token);
        final HostSettings hostSettings = HostSettings.of(settings);
        // Each call builds a fresh HTTP client and services, so each adapter sees only its own
        // settings.
        return new AnomalyClientAdapterOS2(new ObjectMapper(), new OkHttpClient(),
                new SearchIndexerHostsService(hostSettings), new IndexerJwtAuthToken(hostSettings));
    }

    /**
     * Builds the header value the server should see for a name:pass pair: "Basic " followed by the
     * Base64 of its UTF-8 bytes.
     */
    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void stoppingADetectorPostsToItsStopEndpointWithTheCredentialsOfTheHostUrl() {
        body = "{\"_id\":\"det-1\",\"_version\":2,\"_seq_no\":5,\"_primary_term\":1}";

        final DetectorStatusResponse response = adapter("ad-user:secret@", "").stopDetector("det-1");

        assertThat(response.id()).isEqualTo("det-1");
        assertThat(response.version()).isEqualTo(2);
        // Stopping is a POST to the detector's _stop endpoint under the anomaly detection plugin
        // path.
        assertThat(requests).containsExactly("POST /_plugins/_anomaly_detection/detectors/det-1/_stop");
        // The user info from the host URL is sent as Basic credentials.
        assertThat(authorizations).containsExactly(basic("ad-user:secret"));
    }

    @Test
    void aTokenIsPreferredAndWithoutTokenOrUserInfoTheDefaultCredentialsAreSent() {
        body = "{\"_id\":\"det-1\"}";

        // With both a token and user info set, the token is sent as Bearer; the second adapter has
        // neither and falls back to fixed default Basic credentials.
        adapter("ad-user:secret@", "indexer-token").stopDetector("det-1");
        adapter("", "").stopDetector("det-1");

        assertThat(authorizations).containsExactly("Bearer indexer-token", basic("admin:admin"));
    }

    @Test
    void anErrorAnswerBecomesAnExceptionWithTheServersReasonOrAGenericOneWithoutBody() {
        status = 404;
        // An OpenSearch-style error body: its reason should become the exception message, and its
        // status should be kept in the parsed API error.
        body = "{\"status\":404,\"error\":{\"type\":\"index_not_found_exception\",\"reason\":\"no such detector\",\"root_cause\":[]}}";

        assertThatThrownBy(() -> adapter("", "").deleteDetectorById("missing"))
                .isInstanceOfSatisfying(OpenSearchClientException.class, e -> {
                    assertThat(e.getErrorMessage()).isEqualTo("no such detector");
                    assertThat(e.getApiError()).get().extracting(error -> error.status()).isEqualTo(404);
                });
        // Deleting is a DELETE on the detector's own path.
        assertThat(requests).containsExactly("DELETE /_plugins/_anomaly_detection/detectors/missing");

        status = 500;
        // With no body to parse, the exception carries a generic message instead of a server
        // reason.
        body = "";
        assertThatThrownBy(() -> adapter("", "").stopDetector("det-1"))
                .isInstanceOfSatisfying(OpenSearchClientException.class,
                        e -> assertThat(e.getErrorMessage()).isEqualTo("Unknown communication error with OpenSearch"));
    }
}
