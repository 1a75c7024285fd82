/*
 * Starts a host with the metrics module and the Prometheus exporter settings, and adds counters to
 * the host's MetricRegistry. It then scrapes /metrics over plain HTTP and checks which counters
 * appear, and under which names and labels. A second case starts the host with exporting turned
 * off and then binds the configured port itself, which shows the exporter never took it.
 */
package org.zennoren.plugins.common.metrics;

import com.codahale.metrics.MetricRegistry;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.system.NodeId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/** The metrics module as the host joins it: its exporter service serves the mapped metrics in the Prometheus format. */
class MetricsModuleTest {
    @TempDir
    Path dataDir;

    /**
     * Map.of is immutable, so the base settings are copied into a HashMap first; putAll runs after
     * them, so an extra entry with the same key replaces the base value.
     */
    private HostInjector host(Map<String, String> extra) {
        final Map<String, String> settings = new java.util.HashMap<>(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789"));
        settings.putAll(extra);
        return new HostInjector(HostSettings.of(settings), List.of(new MetricsModule()));
    }

    @Test
    void servesOnlyTheMappedMetricsUnderTheirPrometheusNames() throws Exception {
        final int port;
        // Opening a socket on port 0 and closing it at once yields a port that was free a moment
        // before; the exporter is then told to bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try (HostInjector host = host(Map.of("prometheus_exporting_enabled", "true",
                "prometheus_exporting_tcp_bind_address", "127.0.0.1:" + port))) {
            final MetricRegistry registry = host.getInstance(MetricRegistry.class);
            // Both org.graylog2 counters are expected under mapped Prometheus names, for example
            // the throughput counter with value 5 as gl_input_throughput; the third counter has no
            // mapping and must not show up.
            registry.counter("org.graylog2.throughput.input").inc(5);
            registry.counter("org.graylog2.plugin.streams.Stream.s1.incomingMessages").inc(2);
            registry.counter("some.unmapped.metric").inc();
            host.start();

            final HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                    .send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/metrics")).build(), HttpResponse.BodyHandlers.ofString());
            // The node label carries the host's own node id, so the expected line is built from
            // NodeId, and the value reads 5.0 because the text format prints the counter as a
            // floating-point number.
            final String node = host.getInstance(NodeId.class).toString();

            assertThat(response.statusCode()).isEqualTo(200);
            assertThat(response.body())
                    .contains("gl_input_throughput{node=\"" + node + "\",} 5.0")
                    .contains("gl_stream_incoming_messages{")
                    .contains("stream=\"s1\"")
                    .doesNotContain("unmapped");
        }
    }

    @Test
    void exportsNothingUnlessEnabled() throws Exception {
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try (HostInjector host = host(Map.of("prometheus_exporting_enabled", "false",
                "prometheus_exporting_tcp_bind_address", "127.0.0.1:" + port))) {
            host.start();

            // If this bind on the same loopback address and port succeeds, nothing else holds the
            // port, so the disabled exporter did not start.
            try (ServerSocket socket = new ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                assertThat(socket.getLocalPort()).isEqualTo(port);
            }
        }
    }
}
