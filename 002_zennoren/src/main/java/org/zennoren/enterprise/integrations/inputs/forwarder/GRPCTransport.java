/*
 * Runs a Netty-based gRPC server for the life of an input. launch binds it to the configured
 * address and port, optionally with TLS, and registers a streaming service. stop shuts it down and
 * waits up to five seconds. For each request on a stream, the service passes the serialized
 * request to the input's processRawMessage and at once sends a reply. The reply echoes the request
 * id, timestamp and journal offset, and adds a new random id and the server's current time. server
 * is the only mutable state: it is null before launch and after stop.
 */
package org.zennoren.enterprise.integrations.inputs.forwarder;

import com.google.inject.assistedinject.Assisted;
import com.google.protobuf.Timestamp;

import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageStreamingServiceGrpc;

/**
 * The gRPC server that another cluster's forwarder output streams its messages to. Each forward
 * request goes to the input as one raw message (the whole request, which the forwarder codec
 * decodes) and is acknowledged with its journal offset, so the sender may commit it.
 */
public class GRPCTransport implements Transport {
    private static final Logger LOG = LoggerFactory.getLogger(GRPCTransport.class);
    /**
     * Configuration keys shared with Config below, so the form fields and launch read the same
     * names.
     */
    public static final String CK_BIND_ADDRESS = "bind_address";
    public static final String CK_PORT = "port";
    public static final String CK_ENABLE_TLS = "enable_tls";
    public static final String CK_TLS_CERT_FILE = "tls_cert_file";
    public static final String CK_TLS_KEY_FILE = "tls_key_file";

    private final Configuration configuration;
    /**
     * Set by launch and cleared by stop. The null check in stop makes a stop without a launch, or
     * a second stop, do nothing.
     */
    private Server server;

    @Inject
    public GRPCTransport(@Assisted Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void launch(MessageInput input) throws MisfireException {
        // When a key is absent, the defaults match the form defaults: all interfaces and port
        // 13301.
        final InetSocketAddress address = new InetSocketAddress(configuration.getString(CK_BIND_ADDRESS, "0.0.0.0"),
                configuration.getInt(CK_PORT, 13301));
        final NettyServerBuilder builder = NettyServerBuilder.forAddress(address).addService(new ForwardingService(input));
        // With TLS enabled, the certificate chain and private key files are handed to Netty.
        // Without it, the server speaks plaintext gRPC.
        if (configuration.getBoolean(CK_ENABLE_TLS, false)) {
            builder.useTransportSecurity(new File(configuration.getString(CK_TLS_CERT_FILE, "")),
                    new File(configuration.getString(CK_TLS_KEY_FILE, "")));
        }
        try {
            // Both I/O errors, such as a port already in use, and runtime errors while building or
            // starting the server become a MisfireException whose message includes the address, so
            // the input fails to launch.
            server = builder.build().start();
        } catch (IOException | RuntimeException e) {
            throw new MisfireException("Couldn't start the forwarder gRPC server on " + address + ": " + e.getMessage(), e);
        }
        LOG.info("Forwarder input <{}> listening on {}", input.getId(), server.getListenSockets());
    }

    /** The port the server listens on, once launched. */
    public int getPort() {
        // Valid only between launch and stop, while server is set. server.getPort reports the port
        // actually bound, which matters when the configured port is 0.
        return server.getPort();
    }

    @Override
    public void stop() {
        if (server != null) {
            // shutdown refuses new calls and lets running streams finish. awaitTermination waits
            // at most five seconds and its result is ignored, so stop returns even if streams are
            // still open.
            server.shutdown();
            try {
                server.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers still see the interruption; server is
                // cleared afterwards either way.
                Thread.currentThread().interrupt();
            }
            server = null;
        }
    }

    private static final class ForwardingService extends ForwardMessageStreamingServiceGrpc.ForwardMessageStreamingServiceImplBase {
        private final MessageInput input;

        ForwardingService(MessageInput input) {
            this.input = input;
        }

        /**
         * Called once for each client stream. The returned observer handles that stream's requests
         * in order and writes each reply to the same stream's responseObserver.
         */
        @Override
        public StreamObserver<ForwardMessageRequest> messageRequestHandler(StreamObserver<ForwardMessageResponse> responseObserver) {
            return new StreamObserver<>() {
                @Override
                public void onNext(ForwardMessageRequest request) {
                    // The whole request is serialized again, not just its payload, because
                    // ForwarderCodec parses a ForwardMessageRequest from the raw bytes.
                    input.processRawMessage(new RawMessage(request.toByteArray()));
                    // The reply time is split into protobuf seconds and nanos. For example, now =
                    // 12345 ms gives 12 seconds and 345 × 1,000,000 = 345,000,000 nanos.
                    final long now = System.currentTimeMillis();
                    // messageSuccess is set to true once processRawMessage returns. The echoed
                    // request id, timestamp and journal offset let the sender match this reply to
                    // its request.
                    responseObserver.onNext(ForwardMessageResponse.newBuilder()
                            .setMessageSuccess(true)
                            .setId(UUID.randomUUID().toString())
                            .setRequestId(request.getId())
                            .setTimestamp(Timestamp.newBuilder().setSeconds(now / 1000).setNanos((int) (now % 1000) * 1_000_000))
                            .setRequestTimestamp(request.getTimestamp())
                            .setRequestJournalOffset(request.getJournalOffset())
                            .build());
                }

                @Override
                public void onError(Throwable t) {
                    // The error is only logged; nothing more is sent on that stream.
                    LOG.debug("Forwarder stream of input <{}> ended with an error: {}", input.getId(), t.getMessage());
                }

                @Override
                public void onCompleted() {
                    // Completes the reply stream when the client completes its side.
                    responseObserver.onCompleted();
                }
            };
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<GRPCTransport> {
        @Override
        GRPCTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // These defaults are the ones launch falls back to. The TLS file fields are optional
            // because launch reads them only when enable_tls is set.
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addField(new TextField(CK_BIND_ADDRESS, "Bind address", "0.0.0.0",
                    "The address the forwarder input listens on.", ConfigurationField.Optional.NOT_OPTIONAL));
            request.addField(new NumberField(CK_PORT, "Port", 13301,
                    "The port the forwarder input listens on.", ConfigurationField.Optional.NOT_OPTIONAL,
                    NumberField.Attribute.IS_PORT_NUMBER));
            request.addField(new BooleanField(CK_ENABLE_TLS, "Enable TLS", false, "Option to enable TLS."));
            request.addField(new TextField(CK_TLS_CERT_FILE, "TLS certificate file", "",
                    "The X.509 certificate chain in PEM format.", ConfigurationField.Optional.OPTIONAL));
            request.addField(new TextField(CK_TLS_KEY_FILE, "TLS private key file", "",
                    "The PKCS#8 private key in PEM format.", ConfigurationField.Optional.OPTIONAL));
            return request;
        }
    }
}
