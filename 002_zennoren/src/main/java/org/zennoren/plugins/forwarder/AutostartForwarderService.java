/*
 * Runs the forwarder's control and message-forwarding gRPC servers through the run and
 * triggerShutdown hooks of its base class. run checks the license, starts both servers and blocks
 * on a latch until triggerShutdown releases it, then shuts the servers down. The configuration
 * supplies the bind address and both ports, and the remaining constructor arguments are fixed
 * here. Received messages go through one forwarding request handler, created with its own metric
 * registry and the fixed input id.
 */
package org.zennoren.plugins.forwarder;

import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.CountDownLatch;

import org.zennoren.plugins.forwarder.grpc.ControlService;
import org.zennoren.plugins.forwarder.grpc.MessageForwardingService;
import org.zennoren.plugins.forwarder.grpc.ServerMetricsInterceptor;
import org.zennoren.plugins.forwarder.grpc.auth.AuthorizationServerInterceptor;
import org.zennoren.plugins.forwarder.grpc.handlers.ForwardingRequestHandler;
import org.zennoren.plugins.license.EnterpriseLicenseChecker;
import org.zennoren.plugins.license.EnterpriseLicenseCheckerFactory;
import org.graylog2.plugin.LocalMetricRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The forwarder service as the server starts it by itself (forwarder_service_autostart): both gRPC
 * servers run while the server runs, if an enterprise license allows it. Messages it receives are
 * attributed to the input id {@link #INPUT_ID}.
 */
@Singleton
public class AutostartForwarderService extends ForwarderService {
    private static final Logger LOG = LoggerFactory.getLogger(AutostartForwarderService.class);

    public static final String INPUT_ID = "forwarder_service";
    public static final String LICENSE_SUBJECT = "/license/enterprise/forwarder";
    public static final String LICENSE_CHECK_FAILED_MESSAGE = "The forwarder service was not started because a valid enterprise license was not found. A valid enterprise license is required to use this feature.";

    private final EnterpriseLicenseChecker licenseChecker;
    /**
     * Counted down once by triggerShutdown. A shutdown that comes before run reaches await still
     * lets await return at once, since the count stays at zero.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);

    @Inject
    public AutostartForwarderService(ForwarderServiceConfiguration configuration,
                                     ControlService controlService,
                                     ForwardingRequestHandler.Factory forwardingRequestHandlerFactory,
                                     AuthorizationServerInterceptor authorizationServerInterceptor,
                                     ServerMetricsInterceptor serverMetricsInterceptor,
                                     EnterpriseLicenseCheckerFactory licenseCheckerFactory) {
        // Only the address and the two ports come from configuration. The false and null
        // arguments, the five-second duration and Size.megabytes(128) are the same for every
        // autostarted instance. The handler gets a new LocalMetricRegistry of its own.
        super(configuration.getBindAddress(),
                configuration.getConfigurationPort(),
                configuration.getMessageTransmissionPort(),
                false, null, null, null,
                Duration.seconds(5),
                Size.megabytes(128),
                controlService,
                new MessageForwardingService(forwardingRequestHandlerFactory.create(new LocalMetricRegistry(), INPUT_ID)),
                authorizationServerInterceptor,
                serverMetricsInterceptor,
                LOG);
        // One checker bound to the forwarder license subject, with the message it uses when the
        // check fails.
        this.licenseChecker = licenseCheckerFactory.create(LICENSE_SUBJECT, LICENSE_CHECK_FAILED_MESSAGE);
    }

    @Override
    protected void run() throws Exception {
        // Without a valid license the servers are never started; the checker has logged and notified.
        if (!licenseChecker.checkLicenseStatus()) {
            return;
        }
        // The servers start only after the license check has passed.
        startControlAndMessageForwardingGrpcServers();
        try {
            // Blocks this service thread until triggerShutdown counts the latch down. An
            // InterruptedException leaves run, but only after the finally block has shut the
            // servers down.
            stopped.await();
        } finally {
            shutDownControlAndMessageForwardingGrpcServers();
        }
    }

    @Override
    protected void triggerShutdown() {
        // Only releases the latch; the servers are shut down on the run thread in its finally
        // block, so nothing more happens here when run returned early for lack of a license.
        stopped.countDown();
    }
}
