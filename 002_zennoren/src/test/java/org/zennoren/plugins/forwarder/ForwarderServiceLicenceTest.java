/*
 * Starts a separate host for each test, with the licence module present but no licence installed,
 * the forwarder bound to loopback, and ports taken from freePort. One test lets the forwarder
 * service autostart and waits for it to terminate. The other launches the forwarder input by hand
 * and expects a MisfireException. Both then check that nothing accepts connections on the
 * configuration port. try-with-resources closes each host even when an assertion fails.
 */
package org.zennoren.plugins.forwarder;

import com.google.common.util.concurrent.Service;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.graylog2.Configuration;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostInputBuffer;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.shared.inputs.InputRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.forwarder.input.ForwarderServiceInput;
import org.zennoren.plugins.license.LicensePluginModule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The forwarder service runs only under an enterprise licence: neither the autostarted service nor
 * the forwarder input opens its gRPC ports while none is installed.
 */
class ForwarderServiceLicenceTest {
    /**
     * An instance field, so each test gets its own directory for its own host.
     */
    @TempDir
    Path dataDir;

    /**
     * The autostart flag goes to both modules. The ports fill the forwarder bind settings as
     * strings.
     */
    private HostInjector startHost(boolean autostart, int configurationPort, int messagePort) {
        final HostInjector host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "forwarder_bind_address", "127.0.0.1",
                "forwarder_configuration_port", String.valueOf(configurationPort),
                "forwarder_message_transmission_port", String.valueOf(messagePort))),
                List.of(new ForwarderModule(new Configuration(false, dataDir), autostart), new SampleInputModule(autostart), new LicensePluginModule()));
        host.start();
        return host;
    }

    @Test
    void theAutostartedServiceDoesNotListenWithoutALicence() throws Exception {
        final int configurationPort = freePort();
        // The message port is reserved too but only the configuration port is probed.
        try (HostInjector host = startHost(true, configurationPort, freePort())) {
            final AutostartForwarderService service = host.getInstance(AutostartForwarderService.class);
            // Guava's awaitTerminated throws TimeoutException if the service has not stopped
            // within 10 seconds, and IllegalStateException if it ended FAILED rather than
            // TERMINATED.
            service.awaitTerminated(10, TimeUnit.SECONDS);

            assertThat(service.state()).isEqualTo(Service.State.TERMINATED);
            assertNotListening(configurationPort);
        }
    }

    @Test
    void theForwarderInputRefusesToLaunchWithoutALicence() throws Exception {
        final int configurationPort = freePort();
        try (HostInjector host = startHost(false, configurationPort, freePort())) {
            final InputRegistry inputs = host.getInstance(InputRegistry.class);
            // The input is created through the registry from its class name with an empty
            // configuration.
            final MessageInput input = inputs.create(ForwarderServiceInput.class.getCanonicalName(),
                    new org.graylog2.plugin.configuration.Configuration(Map.of()));

            // Launching checks the licence and fails with the input's own constant message, before
            // any port is opened.
            assertThatThrownBy(() -> inputs.launch(input, host.getInstance(HostInputBuffer.class)))
                    .isInstanceOf(MisfireException.class)
                    .hasMessage(ForwarderServiceInput.LICENSE_CHECK_FAILED_MESSAGE);
            assertNotListening(configurationPort);
        }
    }

    private static void assertNotListening(int port) {
        // The connect has a 1-second timeout. A refused connection gives ConnectException, whereas
        // a timeout would throw a different exception and fail the assertion.
        assertThatThrownBy(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            }
        }).isInstanceOf(ConnectException.class);
    }

    private static int freePort() throws Exception {
        // Binds port 0 on loopback with a backlog of 1, and closes the socket before returning, so
        // the host can bind the reported port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
