/*
 * Adapts a plain function to the gRPC method: the function turns each batch into its response, and
 * the service sends that response and completes. A gRPC status the function throws reaches the
 * forwarder unchanged, so the function picks the code; any other exception becomes INTERNAL with
 * its message.
 */
package org.zennoren.plugins.forwarder.grpc;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.function.Function;

import org.zennoren.forwarder.ForwarderMessageForwardingServiceGrpc;
import org.zennoren.forwarder.ForwarderMessageRequest;
import org.zennoren.forwarder.ForwarderMessageResponse;

/**
 * Takes the message batches of forwarders and hands each to the request handler of the input that
 * receives them; the answer acknowledges the payloads taken.
 */
public class MessageForwardingService extends ForwarderMessageForwardingServiceGrpc.ForwarderMessageForwardingServiceImplBase {
    private final Function<ForwarderMessageRequest, ForwarderMessageResponse> requestHandler;

    public MessageForwardingService(Function<ForwarderMessageRequest, ForwarderMessageResponse> requestHandler) {
        this.requestHandler = requestHandler;
    }

    @Override
    public void forwardMessages(ForwarderMessageRequest request, StreamObserver<ForwarderMessageResponse> responseObserver) {
        // The response is sent outside the try, so an error from onNext or onCompleted is not
        // turned into an onError after answering has begun.
        final ForwarderMessageResponse response;
        try {
            response = requestHandler.apply(request);
        } catch (StatusRuntimeException e) {
            responseObserver.onError(e);
            return;
        } catch (Exception e) {
            responseObserver.onError(Status.INTERNAL.withDescription(e.getMessage()).withCause(e).asRuntimeException());
            return;
        }
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }
}
