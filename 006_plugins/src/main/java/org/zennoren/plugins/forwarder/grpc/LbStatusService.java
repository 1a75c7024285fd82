/*
 * Answers gRPC load-balancer status checks by reading the lifecycle's load-balancer status on
 * every call and mapping it to the response enum. A DEAD status is reported as an UNAVAILABLE
 * error instead of a response message.
 */
package org.zennoren.plugins.forwarder.grpc;

import com.google.protobuf.Empty;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import javax.inject.Inject;

import org.zennoren.forwarder.LbStatusResponse;
import org.zennoren.forwarder.LbStatusServiceGrpc;
import org.graylog2.plugin.ServerStatus;

public class LbStatusService extends LbStatusServiceGrpc.LbStatusServiceImplBase {

    private final ServerStatus serverStatus;

    @Inject
    public LbStatusService(ServerStatus serverStatus) {
        this.serverStatus = serverStatus;
    }

    @Override
    public void check(Empty request, StreamObserver<LbStatusResponse> responseObserver) {
        final LbStatusResponse.LbStatus status = getStatus();
        if (status == LbStatusResponse.LbStatus.DEAD) {
            // The description carries the enum name, and neither onNext nor onCompleted follows
            // the error.
            responseObserver.onError(new StatusRuntimeException(Status.UNAVAILABLE.withDescription(status.toString())));
        } else {
            responseObserver.onNext(LbStatusResponse.newBuilder().setStatus(status).build());
            responseObserver.onCompleted();
        }
    }

    private LbStatusResponse.LbStatus getStatus() {
        // Only DEAD and THROTTLED have their own values here, and every other status is reported
        // as ALIVE.
        switch (serverStatus.getLifecycle().getLoadbalancerStatus()) {
            case DEAD:
                return LbStatusResponse.LbStatus.DEAD;
            case THROTTLED:
                return LbStatusResponse.LbStatus.THROTTLED;
            default:
                return LbStatusResponse.LbStatus.ALIVE;
        }
    }
}
