package org.zennoren.enterprise.integrations;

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
import java.util.concurrent.CopyOnWriteArrayList;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.shared.inputs.InputRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.onepassword.OnePasswordCheckpoints;
import org.zennoren.enterprise.integrations.onepassword.OnePasswordCodec;
import org.zennoren.enterprise.integrations.onepassword.OnePasswordInput;
import org.zennoren.enterprise.integrations.onepassword.OnePasswordTransport;
import org.zennoren.plugins.license.LicensePluginModule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The 1Password integration joined to the host: its REST resource over HTTP, its input refused
 * without a licence, and its transport polling a 1Password Events API played on 127.0.0.1.
 */
class OnePasswordIntegrationTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static HttpServer api;
    /**
     * Written by the server's handler thread and read by the test thread, hence the copy-on-write
     * list; only audit event requests are recorded, not introspection ones.
     */
    private static final List<String> requestBodies = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread sets it while the server thread reads it; 500 makes a poll
     * fail.
     */
    private static volatile int eventsStatus = 200;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() throws IOException {
        // Port 0 takes any free port; apiUrl reads back the port actually bound.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the exact header "Bearer good-token" passes; any other value gets 401 with an error
        // body, whose "Unauthorized" message the credential check is expected to pass back.
        api.createContext("/api/auth/introspect", exchange -> {
            final boolean good = "Bearer good-token".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            reply(exchange, good ? 200 : 401, good ? "{\"uuid\":\"abc\"}" : "{\"Error\":{\"Message\":\"Unauthorized\"}}");
        });
        api.createContext("/api/v2/auditevents", exchange -> {
            requestBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // One item, an empty cursor and has_more false, so a single request ends each poll.
            reply(exchange, eventsStatus, "{\"items\":[{\"uuid\":\"e1\",\"timestamp\":\"2024-05-01T10:00:00Z\","
                    + "\"action\":\"grant\",\"actor_details\":{\"email\":\"ann@example.org\"}}],\"cursor\":\"\",\"has_more\":false}");
        });
        api.start();
        // http_port 0 lets the host pick its own port, reached later through getBaseUri.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new IntegrationsTestModule()));
        host.start();
    }

    @AfterAll
    static void stop() {
        // The host closes before the API so no running poll loses its server first.
        host.close();
        api.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        // The declared length must be the UTF-8 byte count, not the character count.
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String apiUrl() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/";
    }

    private static HttpResponse<String> checkCredentials(String token) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "plugins/org.zennoren.enterprise.integrations/onepassword/check_credentials"))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"api_token\":\"" + token + "\",\"endpoint\":\"" + apiUrl() + "\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void checksCredentialsAgainstTheEventsApi() throws Exception {
        final HttpResponse<String> valid = checkCredentials("good-token");
        assertThat(valid.statusCode()).isEqualTo(200);
        assertThat(valid.body()).contains("valid");

        final HttpResponse<String> invalid = checkCredentials("bad-token");
        // A rejected token comes back as 400 carrying the upstream message, not as the upstream
        // 401.
        assertThat(invalid.statusCode()).isEqualTo(400);
        assertThat(invalid.body()).contains("Unauthorized");
    }

    @Test
    void inputRefusesToLaunchWithoutALicence() {
        final InputRegistry registry = host.getInstance(InputRegistry.class);
        // Creating the input succeeds; only launching it is refused.
        final MessageInput input = registry.create(OnePasswordInput.class.getCanonicalName(), config());

        // The consumer does nothing, since the launch is expected to fail before any message
        // arrives.
        assertThatThrownBy(() -> registry.launch(input, message -> { }))
                .isInstanceOf(MisfireException.class)
                .hasMessageContaining("license");
        assertThat(registry.getRunningInputs()).isEmpty();
    }

    @Test
    void pollHandsEachEventOnAndResumesFromTheStoredCheckpoint() throws Exception {
        eventsStatus = 200;
        // Cleared so that index 1 below is this test's second poll.
        requestBodies.clear();
        final OnePasswordTransport transport = host.getInstance(OnePasswordTransport.Factory.class).create(config());
        final OnePasswordCodec codec = host.getInstance(OnePasswordCodec.Factory.class).create(config());
        // Transport and codec come from their factories with the same configuration as the input.
        final CollectingInput input = new CollectingInput(config(), codec).launch();

        transport.pollOnce(input);

        assertThat(input.received).hasSize(1);
        final Message message = codec.decode(input.received.get(0));
        // The decoded source comes from the event's actor email and the field from its action.
        assertThat(message.getSource()).isEqualTo("ann@example.org");
        assertThat(message.getField("onepassword_action")).isEqualTo("grant");
        // The checkpoint is stored under the input's id.
        final OnePasswordCheckpoints stored = transport.loadCheckpoint(input.getId());
        assertThat(stored.auditEventsTime()).isNotNull();

        transport.pollOnce(input);

        // The second request must carry the stored audit events time, so the poll resumes where
        // the first left off.
        assertThat(requestBodies.get(1)).contains(stored.auditEventsTime().toString());
    }

    @Test
    void failedPollMarksTheInputFailingAndKeepsTheCheckpoint() throws Exception {
        eventsStatus = 500;
        final OnePasswordTransport transport = host.getInstance(OnePasswordTransport.Factory.class).create(config());
        // A fresh input has no stored checkpoint yet.
        final CollectingInput input = new CollectingInput(config(), host.getInstance(OnePasswordCodec.Factory.class).create(config())).launch();

        transport.pollOnce(input);

        assertThat(input.getFailureRecorder().isFailing()).isTrue();
        // The failed poll must leave the checkpoint unset rather than store a time.
        assertThat(transport.loadCheckpoint(input.getId()).auditEventsTime()).isNull();
        // Restored for tests that run afterwards.
        eventsStatus = 200;
    }

    private static Configuration config() {
        return new Configuration(Map.of("api_token", "good-token", "endpoint", apiUrl(), "log_types", "audit_events"));
    }
}
