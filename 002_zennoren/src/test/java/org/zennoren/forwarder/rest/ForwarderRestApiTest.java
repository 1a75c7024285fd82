/*
 * Starts one forwarder from a written configuration file, with its REST API on a loopback TCP
 * port, and exercises the health, inputs and Prometheus metrics endpoints. Further forwarders are
 * started for the Unix-socket, busy-port and invalid-configuration cases. The shared forwarder is
 * created once before all tests and closed after them, so state one test adds stays visible to
 * later ones. That is why the health test removes its checks in finally. Every configuration file
 * goes into the static temporary directory through config, which prepends the lines each forwarder
 * needs.
 */
package org.zennoren.forwarder.rest;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.ValidationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.forwarder.ForwarderMain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The forwarder program started from its configuration file, its REST API answering on 127.0.0.1.
 */
class ForwarderRestApiTest {
    @TempDir
    static Path dir;

    /**
     * Shared by every test in the class; tests reach its registries and database through its
     * injector.
     */
    private static ForwarderMain forwarder;
    /**
     * Found in start by binding a throwaway socket to port 0 and closing it, so the port is free
     * at that moment but could be taken before the forwarder binds.
     */
    private static int port;
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * HTTP/1.1 is pinned so the client does not try an HTTP/2 upgrade.
     */
    private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks the OS for any free port; the socket closes right away so the forwarder can
        // bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // loadConfiguration reads and validates the file, then start launches the forwarder with
        // its API.
        forwarder = ForwarderMain.start(ForwarderMain.loadConfiguration(config("tcp.conf",
                "forwarder_api_tcp_bind_address=127.0.0.1:" + port)));
    }

    @AfterAll
    static void stop() {
        forwarder.close();
    }

    private static Path config(String name, String... lines) throws IOException {
        // Every file gets an API token, enables the API and sets socket permissions to rw-------.
        // Extra lines come after these, and the socket test shows a later permissions line
        // overriding this one.
        final String base = "forwarder_grpc_api_token=test-token\nforwarder_api_enabled=true\n"
                + "forwarder_api_socket_permissions=rw-------\n";
        // Files.writeString returns the path, which loadConfiguration then reads; the trailing
        // newline ends the last line.
        return Files.writeString(dir.resolve(name), base + String.join("\n", lines) + "\n");
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // Every endpoint lives under /api/ on the loopback port chosen in start.
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/" + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HealthCheck check(HealthCheck.Result result) {
        // A health check that always reports the given result, which puts the health endpoint into
        // a known state.
        return new HealthCheck() {
            @Override
            protected Result check() {
                return result;
            }
        };
    }

    @Test
    void healthAnswers200WhileEveryCheckPassesAnd500NamingTheFailingCheck() throws Exception {
        // Registers into the running forwarder's own registry, so the endpoint reports these
        // checks alongside any it already has.
        final HealthCheckRegistry checks = forwarder.getInjector().getInstance(HealthCheckRegistry.class);
        checks.register("journal", check(HealthCheck.Result.healthy()));
        try {
            final HttpResponse<String> healthy = get("health");
            assertThat(healthy.statusCode()).isEqualTo(200);
            assertThat(mapper.readTree(healthy.body()).get("healthy").asBoolean()).isTrue();

            // One failing check is enough to turn the whole answer into a 500.
            checks.register("server-connection", check(HealthCheck.Result.unhealthy("no connection to the server")));
            final HttpResponse<String> failing = get("health");
            assertThat(failing.statusCode()).isEqualTo(500);
            final JsonNode body = mapper.readTree(failing.body());
            assertThat(body.get("healthy").asBoolean()).isFalse();
            // The body keeps per-check results under checks, keyed by the registered name, passing
            // ones included.
            assertThat(body.at("/checks/journal/healthy").asBoolean()).isTrue();
            assertThat(body.at("/checks/server-connection/message").asText()).isEqualTo("no connection to the server");
        } finally {
            // The registry belongs to the shared forwarder, so the checks are removed even when an
            // assertion fails; otherwise later health calls would still see them.
            checks.unregister("journal");
            checks.unregister("server-connection");
        }
    }

    @Test
    void inputsListsEachConfiguredInputByIdAndTitle() throws Exception {
        // The forwarder starts with no inputs, so the list is empty before the insert.
        assertThat(mapper.readTree(get("inputs").body()).get("inputs")).isEmpty();

        final Document input = new Document("title", "Beats").append("type", "beats");
        // insertOne gives the document an ObjectId _id, which the endpoint reports as hex under
        // id.
        forwarder.getInjector().getInstance(MongoConnection.class).getMongoDatabase().getCollection("inputs").insertOne(input);

        final HttpResponse<String> response = get("inputs");
        assertThat(response.statusCode()).isEqualTo(200);
        final JsonNode inputs = mapper.readTree(response.body()).get("inputs");
        assertThat(inputs).hasSize(1);
        assertThat(inputs.get(0).get("id").asText()).isEqualTo(input.getObjectId("_id").toHexString());
        assertThat(inputs.get(0).get("title").asText()).isEqualTo("Beats");
    }

    @Test
    void theForwardersMetricsAreServedForPrometheus() throws Exception {
        // Dots and dashes in the metric name become underscores in the Prometheus output, and the
        // counter value 3 is printed as 3.0.
        forwarder.getInjector().getInstance(MetricRegistry.class).counter("forwarder.sent-batches").inc(3);

        final HttpResponse<String> response = get("metrics/prometheus");
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("forwarder_sent_batches 3.0");
    }

    @Test
    void withoutATcpAddressTheApiListensOnAUnixSocketWithTheConfiguredPermissions() throws Exception {
        final Path socket = dir.resolve("run/api.sock");
        // No TCP address is configured here, so the API binds the Unix socket under run/. The
        // second permissions line overrides the base rw------- one.
        try (ForwarderMain onSocket = ForwarderMain.start(ForwarderMain.loadConfiguration(config("socket.conf",
                "forwarder_api_socket_path=" + socket, "forwarder_api_socket_permissions=rw-rw----")))) {
            // The socket file's POSIX mode must match the configured rw-rw----.
            assertThat(PosixFilePermissions.toString(Files.getPosixFilePermissions(socket))).isEqualTo("rw-rw----");
            try (SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                channel.connect(UnixDomainSocketAddress.of(socket));
                // The HTTP/1.1 request is written by hand because the JDK HttpClient has no
                // Unix-socket transport. Connection: close makes the server end the stream, so
                // readAll stops.
                channel.write(ByteBuffer.wrap("GET /api/health HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII)));
                final String answer = new String(readAll(channel), StandardCharsets.UTF_8);
                assertThat(answer).startsWith("HTTP/1.1 200").contains("\"healthy\":true");
            }
        }
    }

    @Test
    void aTcpAddressAlreadyInUseFailsTheStart() throws Exception {
        // The loopback port stays held for the whole assertion, so the forwarder's bind must fail.
        try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The bind failure must surface from start as IllegalStateException.
            assertThatThrownBy(() -> ForwarderMain.start(ForwarderMain.loadConfiguration(config("taken.conf",
                    "forwarder_api_tcp_bind_address=127.0.0.1:" + taken.getLocalPort()))))
                    .isInstanceOf(IllegalStateException.class);
        }
    }

    private static byte[] readAll(SocketChannel channel) throws IOException {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        final ByteBuffer buffer = ByteBuffer.allocate(4096);
        // A blocking read returns -1 once the server closes the connection, which ends the loop; a
        // read of 0 would end it as well.
        while (channel.read(buffer) > 0) {
            // Only the bytes up to position were filled by this read; clear then resets the buffer
            // for the next read.
            out.write(buffer.array(), 0, buffer.position());
            buffer.clear();
        }
        return out.toByteArray();
    }

    @Test
    void aConfigurationBreakingTheForwarderRulesIsRefusedAtLoad() throws Exception {
        // Each invalid file is refused by loadConfiguration itself, before any start, and the
        // message names the offending key.
        assertThatThrownBy(() -> ForwarderMain.loadConfiguration(config("retry.conf",
                "forwarder_grpc_max_retry_interval=5s")))
                .isInstanceOf(ValidationException.class).hasMessageContaining("forwarder_grpc_max_retry_interval");
        // A batch size of 1500kb exceeds the 1mb maximum message size, so the batch size key is
        // the one blamed.
        assertThatThrownBy(() -> ForwarderMain.loadConfiguration(config("batch.conf",
                "forwarder_grpc_max_message_size=1mb", "forwarder_grpc_message_batch_size=1500kb")))
                .isInstanceOf(ValidationException.class).hasMessageContaining("forwarder_grpc_message_batch_size");
        // "/" has no file name component, so it cannot name a socket file.
        assertThatThrownBy(() -> ForwarderMain.loadConfiguration(config("socket-dir.conf",
                "forwarder_api_socket_path=/")))
                .isInstanceOf(ValidationException.class).hasMessageContaining("file name");
    }
}
