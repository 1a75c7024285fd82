/*
 * Runs the forwarder gRPC servers as the transport of one message input. The servers are built
 * once in the constructor, but the handler that takes forwarded batches is created in launch for
 * the input and cleared in stop, and the message service reads it through a shared AtomicReference
 * on every request. Batches are therefore handled only while a handler is set; at any other time
 * they fail with an IllegalStateException, which the message service turns into INTERNAL. run does
 * nothing.
 */
package org.zennoren.plugins.forwarder.input;

import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import jakarta.inject.Inject;

import java.util.concurrent.atomic.AtomicReference;

import org.zennoren.forwarder.ForwarderMessageRequest;
import org.zennoren.forwarder.ForwarderMessageResponse;
import org.zennoren.plugins.forwarder.ForwarderService;
import org.zennoren.plugins.forwarder.ForwarderServiceConfiguration;
import org.zennoren.plugins.forwarder.grpc.ControlService;
import org.zennoren.plugins.forwarder.grpc.MessageForwardingService;
import org.zennoren.plugins.forwarder.grpc.ServerMetricsInterceptor;
import org.zennoren.plugins.forwarder.grpc.auth.AuthorizationServerInterceptor;
import org.zennoren.plugins.forwarder.grpc.handlers.ForwardingRequestHandler;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transport of the forwarder input: it runs the control and message forwarding gRPC servers
 * while the input runs, and hands forwarded messages to the input's buffer under the input's id.
 */
public class ForwarderServiceTransport extends ForwarderService implements Transport {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderServiceTransport.class);

    private final ForwardingRequestHandler.Factory forwardingRequestHandlerFactory;
    /**
     * Shared with the lambda given to MessageForwardingService: launch sets it, stop clears it,
     * and gRPC threads read it on every batch.
     */
    private final AtomicReference<ForwardingRequestHandler> requestHandler;

    @Inject
    public ForwarderServiceTransport(ForwarderServiceConfiguration configuration,
                                     ControlService controlService,
                                     ForwardingRequestHandler.Factory forwardingRequestHandlerFactory,
                                     AuthorizationServerInterceptor authorizationServerInterceptor,
                                     ServerMetricsInterceptor serverMetricsInterceptor) {
        // The reference is created here and passed on, because the lambda built in the super call
        // cannot use this.requestHandler before super returns.
        this(configuration, controlService, forwardingRequestHandlerFactory, authorizationServerInterceptor,
                serverMetricsInterceptor, new AtomicReference<>());
    }

    private ForwarderServiceTransport(ForwarderServiceConfiguration configuration,
                                      ControlService controlService,
                                      ForwardingRequestHandler.Factory forwardingRequestHandlerFactory,
                                      AuthorizationServerInterceptor authorizationServerInterceptor,
                                      ServerMetricsInterceptor serverMetricsInterceptor,
                                      AtomicReference<ForwardingRequestHandler> requestHandler) {
        // The bind address and both ports come from ForwarderServiceConfiguration, not from the
        // input's Configuration.
        super(configuration.getBindAddress(),
                configuration.getConfigurationPort(),
                configuration.getMessageTransmissionPort(),
                false, null, null, null,
                Duration.seconds(5),
                Size.megabytes(128),
                controlService,
                new MessageForwardingService(request -> handle(requestHandler, request)),
                authorizationServerInterceptor,
                serverMetricsInterceptor,
                LOG);
        this.forwardingRequestHandlerFactory = forwardingRequestHandlerFactory;
        this.requestHandler = requestHandler;
    }

    private static ForwarderMessageResponse handle(AtomicReference<ForwardingRequestHandler> requestHandler, ForwarderMessageRequest request) {
        // Reads the reference once into a local, so a concurrent stop cannot clear the handler
        // between the check and the call.
        final ForwardingRequestHandler handler = requestHandler.get();
        if (handler == null) {
            throw new IllegalStateException("The forwarder input is not running.");
        }
        return handler.apply(request);
    }

    @Override
    public void launch(MessageInput input) throws MisfireException {
        // The handler is set before the servers start, so the first batch they accept already
        // finds one.
        requestHandler.set(forwardingRequestHandlerFactory.create(input.getLocalRegistry(), input.getId()));
        startControlAndMessageForwardingGrpcServers();
    }

    @Override
    public void stop() {
        // The servers stop before the handler is cleared; a request that reads the reference after
        // it is cleared gets the IllegalStateException.
        shutDownControlAndMessageForwardingGrpcServers();
        requestHandler.set(null);
    }

    @Override
    protected void run() {
        // The servers run from launch to stop, not in a thread of their own.
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<ForwarderServiceTransport> {
        @Override
        ForwarderServiceTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    /** The servers take their settings from the server's configuration, not from the input's. */
    @ConfigClass
    public static class Config implements Transport.Config {
        /**
         * Returns an empty request, so the input asks the user for no settings of its own.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return new ConfigurationRequest();
        }
    }
}
