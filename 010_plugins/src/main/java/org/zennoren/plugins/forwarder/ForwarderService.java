/*
 * Runs two Netty-based gRPC servers on the same bind address but on different ports: one serves
 * the control service and the other the message-forwarding service. Both servers share the same
 * pair of interceptors and the same optional TLS setup. A subclass brings them up with
 * startControlAndMessageForwardingGrpcServers, which turns any build or start failure into a
 * MisfireException. It later calls shutDownControlAndMessageForwardingGrpcServers, which only logs
 * failures. The two Server fields carry the running servers from the start call to the shutdown
 * call.
 */
package org.zennoren.plugins.forwarder;

import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import com.google.common.util.concurrent.AbstractExecutionThreadService;

import io.grpc.Server;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.forwarder.grpc.ControlService;
import org.zennoren.plugins.forwarder.grpc.MessageForwardingService;
import org.zennoren.plugins.forwarder.grpc.ServerMetricsInterceptor;
import org.zennoren.plugins.forwarder.grpc.auth.AuthorizationServerInterceptor;
import org.graylog2.plugin.inputs.MisfireException;
import org.slf4j.Logger;

/**
 * Abstract: the run() step of Guava's AbstractExecutionThreadService is left to subclasses, which
 * use the two protected final methods to bring the servers up and down.
 */
public abstract class ForwarderService extends AbstractExecutionThreadService {

    /**
     * Both labels are used only in log lines and in the MisfireException message, to tell the two
     * servers apart.
     */
    protected static final String CONTROL_GRPC_SERVER = "Control";
    protected static final String MESSAGE_FORWARDING_GRPC_SERVER = "Message Forwarding";

    private final String bindAddress;
    private final int configurationPort;
    private final int messageTransmissionPort;

    /**
     * The certificate chain, key and password below are read only when this flag is true, which is
     * why they may be null.
     */
    private final boolean enableTls;
    @Nullable
    private final File tlsCertChain;
    @Nullable
    private final File tlsPrivateKey;
    @Nullable
    private final String tlsPrivateKeyPassword;

    /**
     * Applied separately to each server, so a full shutdown can wait up to twice this long.
     */
    private final Duration gracefulShutdownTimeout;

    private final Size maxMessageSize;

    private final ControlService controlService;
    private final MessageForwardingService messageForwardingService;
    private final AuthorizationServerInterceptor authorizationServerInterceptor;
    private final ServerMetricsInterceptor serverMetricsInterceptor;

    private final Logger logger;

    /**
     * These stay null until the matching server has started; tryShutdownServer treats null as "not
     * started".
     */
    private Server controlGrpcServer;
    private Server messageForwardingGrpcServer;

    protected ForwarderService(final String bindAddress,
                               final int configurationPort,
                               final int messageTransmissionPort,
                               final boolean enableTls,
                               @Nullable final File tlsCertChain,
                               @Nullable final File tlsPrivateKey,
                               @Nullable final String tlsPrivateKeyPassword,
                               final Duration gracefulShutdownTimeout,
                               final Size maxMessageSize,
                               final ControlService controlService,
                               final MessageForwardingService messageForwardingService,
                               final AuthorizationServerInterceptor authorizationServerInterceptor,
                               final ServerMetricsInterceptor serverMetricsInterceptor,
                               final Logger logger) {
        this.bindAddress = bindAddress;
        this.configurationPort = configurationPort;
        this.messageTransmissionPort = messageTransmissionPort;
        this.enableTls = enableTls;
        this.tlsCertChain = tlsCertChain;
        this.tlsPrivateKey = tlsPrivateKey;
        this.tlsPrivateKeyPassword = tlsPrivateKeyPassword;
        this.gracefulShutdownTimeout = gracefulShutdownTimeout;
        this.maxMessageSize = maxMessageSize;
        this.controlService = controlService;
        this.messageForwardingService = messageForwardingService;
        this.authorizationServerInterceptor = authorizationServerInterceptor;
        this.serverMetricsInterceptor = serverMetricsInterceptor;
        this.logger = logger;
    }

    protected final void startControlAndMessageForwardingGrpcServers() throws MisfireException {
        // The control server starts first. If the forwarding server then fails, the control server
        // is left running and its field stays set, so the caller still needs to run the shutdown
        // method.
        controlGrpcServer = buildAndStartGrpcServer(
                () -> serverBuilder(bindAddress, configurationPort)
                        .addService(controlService)
                        .build(),
                CONTROL_GRPC_SERVER
        );

        messageForwardingGrpcServer = buildAndStartGrpcServer(
                () -> serverBuilder(bindAddress, messageTransmissionPort)
                        .addService(messageForwardingService)
                        .maxInboundMessageSize((int) maxMessageSize.toBytes())
                        .permitKeepAliveWithoutCalls(true)
                        .permitKeepAliveTime(10, TimeUnit.SECONDS)
                        .build(),
                MESSAGE_FORWARDING_GRPC_SERVER
        );

        logger.info("Successfully started both gRPC servers: {} and {}", CONTROL_GRPC_SERVER, MESSAGE_FORWARDING_GRPC_SERVER);
    }

    /**
     * Building the server inside the Supplier keeps every failure in this try block: TLS errors
     * thrown by serverBuilder, and bind errors from start(). Each failure becomes a
     * MisfireException tagged with the server type.
     */
    private Server buildAndStartGrpcServer(@Nonnull final Supplier<Server> serverSupplier,
                                                  @Nonnull final String serverType) throws MisfireException {
        try {
            final Server grpcServer = serverSupplier.get();
            grpcServer.start();
            return grpcServer;
        } catch (Exception e) {
            throw new MisfireException(String.format(Locale.ENGLISH,
                    "Failed to build/start a gRPC server. Server type - %s.",
                    serverType), e);
        }
    }

    private NettyServerBuilder serverBuilder(final String bindAddress, final int port) {
        final NettyServerBuilder serverBuilder = NettyServerBuilder.forAddress(new InetSocketAddress(bindAddress, port));
        // gRPC runs server-level interceptors in reverse order of addition, so the metrics
        // interceptor sees each call before the authorization interceptor.
        serverBuilder.intercept(authorizationServerInterceptor);
        serverBuilder.intercept(serverMetricsInterceptor);

        if (enableTls) {
            final SslContextBuilder sslContextBuilder;
            // A null or empty password selects the overload without a password, so an empty string
            // behaves like "no password".
            if (StringUtils.isNotEmpty(tlsPrivateKeyPassword)) {
                sslContextBuilder = GrpcSslContexts.forServer(tlsCertChain, tlsPrivateKey, tlsPrivateKeyPassword);
            } else {
                sslContextBuilder = GrpcSslContexts.forServer(tlsCertChain, tlsPrivateKey);
            }

            try {
                serverBuilder.sslContext(sslContextBuilder.build());
            } catch (SSLException e) {
                // The Supplier cannot throw checked exceptions, so the SSLException is wrapped
                // here. buildAndStartGrpcServer then converts it into a MisfireException.
                throw new RuntimeException(e);
            }
        }

        return serverBuilder;
    }

    /**
     * Each server is shut down independently and errors are only logged, so the success message
     * below is logged even if one shutdown failed.
     */
    protected final void shutDownControlAndMessageForwardingGrpcServers() {
        tryShutdownServer(controlGrpcServer, CONTROL_GRPC_SERVER);
        tryShutdownServer(messageForwardingGrpcServer, "Message forwarding");

        logger.info("Successfully shut down both gRPC servers: {} and {}", CONTROL_GRPC_SERVER, MESSAGE_FORWARDING_GRPC_SERVER);
    }

    private void tryShutdownServer(@Nullable Server forwarderGrpcServer, @Nonnull final String serverType) {
        if (forwarderGrpcServer != null) {
            try {
                // shutdown() refuses new calls and lets in-flight calls finish. A false result
                // means the timeout elapsed, and shutdownNow() then cancels the remaining calls
                // without waiting again.
                if (!forwarderGrpcServer.shutdown().awaitTermination(gracefulShutdownTimeout.toMilliseconds(), TimeUnit.MILLISECONDS)) {
                    logger.error("Failed to gracefully terminate [{}] gRPC server within {} ms. Forcefully terminating now.", serverType, gracefulShutdownTimeout.toMilliseconds());
                    forwarderGrpcServer.shutdownNow();
                } else {
                    logger.info("Graceful gRPC shutdown complete. Server type - {}", serverType);
                }
            } catch (InterruptedException e) {
                // If interrupted, the graceful shutdown has already begun but no forced shutdown
                // follows.
                logger.warn("Interrupted server shutdown. Server type - {}", serverType, e);
            } catch (Exception e) {
                logger.error("Error occurred while attempting to shutdown a gRPC server (server type - {})", serverType, e);
            }
        } else {
            logger.warn("Server {} not started, nothing to shut down!", serverType);
        }
    }

}
