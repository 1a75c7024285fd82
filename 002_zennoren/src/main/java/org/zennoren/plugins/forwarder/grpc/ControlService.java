/*
 * Serves the three control calls a forwarder makes, handing each request to its own handler. Each
 * call either sends one response and completes, or, if anything in the try throws, is ended once
 * through fail() with onError in place of onCompleted. A configuration call answers with the
 * handler's response, while state reports and heartbeats answer with an empty message.
 */
package org.zennoren.plugins.forwarder.grpc;

import com.google.protobuf.Empty;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import jakarta.inject.Inject;

import org.zennoren.forwarder.ConfigurationRequest;
import org.zennoren.forwarder.ConfigurationResponse;
import org.zennoren.forwarder.ControlServiceGrpc;
import org.zennoren.forwarder.HeartbeatRequest;
import org.zennoren.forwarder.StateReportRequest;
import org.zennoren.plugins.forwarder.grpc.handlers.ConfigurationRequestHandler;
import org.zennoren.plugins.forwarder.grpc.handlers.HeartbeatHandler;
import org.zennoren.plugins.forwarder.grpc.handlers.StateReportHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The control calls of a forwarder: it pulls its configuration, reports the state of its inputs
 * and sends heartbeats. A failing call ends with INTERNAL and the cause's message.
 */
public class ControlService extends ControlServiceGrpc.ControlServiceImplBase {
    private static final Logger LOG = LoggerFactory.getLogger(ControlService.class);

    private final ConfigurationRequestHandler configurationRequestHandler;
    private final StateReportHandler stateReportHandler;
    private final HeartbeatHandler heartbeatHandler;

    @Inject
    public ControlService(ConfigurationRequestHandler configurationRequestHandler,
                          StateReportHandler stateReportHandler,
                          HeartbeatHandler heartbeatHandler) {
        this.configurationRequestHandler = configurationRequestHandler;
        this.stateReportHandler = stateReportHandler;
        this.heartbeatHandler = heartbeatHandler;
    }

    @Override
    public void getConfiguration(ConfigurationRequest request, StreamObserver<ConfigurationResponse> responseObserver) {
        try {
            // The handler runs inside the try, so its exceptions reach fail(), and the response is
            // sent only once the handler has built it completely.
            responseObserver.onNext(configurationRequestHandler.processConfiguration(request));
            responseObserver.onCompleted();
        } catch (Exception e) {
            fail("configuration request", e, responseObserver);
        }
    }

    @Override
    public void reportState(StateReportRequest request, StreamObserver<Empty> responseObserver) {
        try {
            // The empty reply is sent only after processState returns, so an acknowledged report
            // has already been processed.
            stateReportHandler.processState(request);
            responseObserver.onNext(Empty.getDefaultInstance());
            responseObserver.onCompleted();
        } catch (Exception e) {
            fail("state report", e, responseObserver);
        }
    }

    @Override
    public void heartbeat(HeartbeatRequest request, StreamObserver<Empty> responseObserver) {
        try {
            heartbeatHandler.processHeartbeat(request);
            responseObserver.onNext(Empty.getDefaultInstance());
            responseObserver.onCompleted();
        } catch (Exception e) {
            fail("heartbeat", e, responseObserver);
        }
    }

    /**
     * Passes the exception as the last logging argument so SLF4J records the stack trace, then
     * puts the call name and message in the status description; for example, a heartbeat that
     * fails with message "x" ends as INTERNAL "Failed to process heartbeat: x", and a null message
     * shows as "null".
     */
    private static void fail(String call, Exception e, StreamObserver<?> responseObserver) {
        LOG.error("Failed to process forwarder {}.", call, e);
        responseObserver.onError(Status.INTERNAL.withDescription("Failed to process " + call + ": " + e.getMessage())
                .withCause(e).asRuntimeException());
    }
}
