/*
 * Starts one host with the license module and IntegrationsTestModule before all tests and closes
 * it after them, so the three tests share its injector, HTTP port and data directory. One test
 * builds every registered input type from an empty configuration. Another calls listing endpoints
 * of the integrations' REST resources over HTTP with basic auth. The last posts a CEF event to a
 * live Bitdefender transport and decodes what its input received.
 */
package org.zennoren.enterprise.integrations;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.shared.inputs.InputRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.bitddefender.BitdefenderTransport;
import org.zennoren.plugins.cef.codec.CEFCodec;
import org.zennoren.plugins.license.LicensePluginModule;

import static org.assertj.core.api.Assertions.assertThat;

/** The integrations as the host joins them: every input type can be made, every resource answers. */
class IntegrationsJoinTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * The client is pinned to HTTP/1.1 so it sends plain requests to the host and the transport
     * instead of first trying an HTTP/2 upgrade.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() {
        // An http_port of 0 lets the host bind any free port, which is read back through
        // getBaseUri. The root_password must stay equal to the password inside the Basic header
        // that the REST test builds.
        host = new HostInjector(HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new IntegrationsTestModule()));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void everyRegisteredInputTypeCanBeCreated() {
        final InputRegistry registry = host.getInstance(InputRegistry.class);

        // The count equals the 21 addMessageInput calls in IntegrationsTestModule, so adding or
        // removing an input there must change this number.
        assertThat(registry.factories()).hasSize(21);
        registry.factories().forEach((type, factory) -> {
            // Each input gets a Configuration with no keys, so every input type must build from
            // it; its title is then checked against its factory's descriptor name.
            final MessageInput input = registry.create(type, new Configuration(Map.of()));
            assertThat(input.getTitle()).isEqualTo(factory.getDescriptor().getName());
        });
    }

    @Test
    void everyIntegrationListsWhatItCanCollect() throws Exception {
        // The password part is the root_password set in start().
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        for (String path : List.of("f5networks/content_types", "gcp/log_types", "googleworkspace/log_types",
                "googleworkspacev2/log_types", "onepassword/content_types", "salesforce/content_types", "mimecast/content_types",
                "mimecastv2/content_types", "office365/content_types", "sophos/content_types", "microsoftgraph/content_types",
                "azure/content_types")) {
            // The plugin path is appended without a leading slash, so it relies on getBaseUri
            // ending in one.
            final HttpResponse<String> response = client.send(HttpRequest.newBuilder(
                            URI.create(host.getBaseUri() + "plugins/org.zennoren.enterprise.integrations/" + path))
                    .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());

            assertThat(response.statusCode()).as(path).isEqualTo(200);
            // Each listing is only checked for a "value" key; the path is the assertion label, so
            // a failure names the endpoint.
            assertThat(response.body()).as(path).contains("\"value\"");
        }
    }

    @Test
    void bitdefenderTransportHandsEachPostedEventToItsInput() throws Exception {
        // Port 0 asks for any free port, and the same config feeds both the transport and the
        // codec.
        final Configuration config = new Configuration(Map.of("bind_address", "127.0.0.1", "port", 0));
        final BitdefenderTransport transport = host.getInstance(BitdefenderTransport.Factory.class).create(config);
        final CEFCodec codec = host.getInstance(CEFCodec.Factory.class).create(config);
        final CollectingInput input = new CollectingInput(config, codec).launch();
        transport.launch(input);
        try {
            // The bound port can only be read after launch, because the config asked for port 0.
            final InetSocketAddress address = transport.getLocalAddress();
            final HttpResponse<String> response = client.send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + address.getPort() + "/bitdefender"))
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"cef\":\"0\",\"events\":["
                            + "\"CEF:0|Bitdefender|GravityZone|6.4|av|Malware detected|9|dvchost=pc-1 act=blocked\"]}"))
                    .build(), HttpResponse.BodyHandlers.ofString());

            assertThat(response.statusCode()).isEqualTo(202);
            // The loop polls up to 50 times at 100 ms, about 5 seconds, and stops as soon as
            // anything has arrived, since the 202 above does not wait for delivery to the input.
            for (int i = 0; i < 50 && input.received.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertThat(input.received).hasSize(1);
            // The stored raw message is decoded with the same codec. The CEF name field should
            // become the message text, dvchost the source, and the act extension a field.
            final Message message = codec.decode(input.received.get(0));
            assertThat(message.getMessage()).isEqualTo("Malware detected");
            assertThat(message.getSource()).isEqualTo("pc-1");
            assertThat(message.getField("act")).isEqualTo("blocked");
        } finally {
            // Stopping the transport in finally frees its port even when an assertion above fails.
            transport.stop();
        }
    }
}
