/*
 * Sets up gRPC for a single bidirectional streaming method that exchanges ForwardMessageRequest
 * and ForwardMessageResponse messages, for both clients and servers.
 * getMessageRequestHandlerMethod builds the method descriptor and its protobuf marshallers once
 * and caches it. getServiceDescriptor wraps that method into the service descriptor, and
 * bindService uses MethodHandlers to route incoming calls to an AsyncService. Clients build one of
 * four stub types from a Channel, but only the async stub and the blocking V2 stub can start the
 * streaming call. The schema suppliers give reflection tools the file descriptor held by
 * ClusterToClusterForwarderServices.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.grpc;

import com.google.protobuf.Descriptors;

import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import io.grpc.protobuf.ProtoServiceDescriptorSupplier;

@io.grpc.stub.annotations.GrpcGenerated
public final class ForwardMessageStreamingServiceGrpc {

    /**
     * The full service name is used for the service descriptor and as the prefix of the full
     * method name, which becomes "SERVICE_NAME/messageRequestHandler".
     */
    public static final String SERVICE_NAME = "org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageStreamingService";
    /**
     * MethodHandlers switches on this index to pick the handler, so it must match the value passed
     * to MethodHandlers in bindService.
     */
    private static final int METHODID_MESSAGE_REQUEST_HANDLER = 0;

    /**
     * Adds nothing to the base supplier; it is attached to the service descriptor so reflection
     * can reach the file and service schema.
     */
    private static final class ForwardMessageStreamingServiceFileDescriptorSupplier extends ForwardMessageStreamingServiceBaseDescriptorSupplier {
        ForwardMessageStreamingServiceFileDescriptorSupplier() {
        }
    }

    /**
     * Supplies the schema of one named method so reflection can resolve it inside the service.
     */
    private static final class ForwardMessageStreamingServiceMethodDescriptorSupplier extends ForwardMessageStreamingServiceBaseDescriptorSupplier implements ProtoMethodDescriptorSupplier {
        private final String methodName;

        ForwardMessageStreamingServiceMethodDescriptorSupplier(String methodName) {
            this.methodName = methodName;
        }

        /**
         * Looks the method up by name on every call; protobuf returns null when the service has no
         * method with that name.
         */
        public Descriptors.MethodDescriptor getMethodDescriptor() {
            return getServiceDescriptor().findMethodByName(methodName);
        }
    }
    @io.grpc.stub.annotations.RpcMethod(fullMethodName = SERVICE_NAME + '/' + "messageRequestHandler", requestType = ForwardMessageRequest.class, responseType = ForwardMessageResponse.class, methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
    public static io.grpc.MethodDescriptor<ForwardMessageRequest, ForwardMessageResponse> getMessageRequestHandlerMethod() {
        io.grpc.MethodDescriptor<ForwardMessageRequest, ForwardMessageResponse> getMessageRequestHandlerMethod;
        // The first read skips the lock once the descriptor exists. The second read inside the
        // lock stops two threads that both saw null from building separate descriptors.
        if ((getMessageRequestHandlerMethod = ForwardMessageStreamingServiceGrpc.getMessageRequestHandlerMethod) == null) {
            synchronized (ForwardMessageStreamingServiceGrpc.class) {
                if ((getMessageRequestHandlerMethod = ForwardMessageStreamingServiceGrpc.getMessageRequestHandlerMethod) == null) {
                    // The marshallers use the default instances to parse incoming bytes into the
                    // right message type, and the schema supplier links this method to its
                    // protobuf definition.
                    ForwardMessageStreamingServiceGrpc.getMessageRequestHandlerMethod = getMessageRequestHandlerMethod = io.grpc.MethodDescriptor.<ForwardMessageRequest, ForwardMessageResponse>newBuilder().setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING).setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "messageRequestHandler")).setSampledToLocalTracing(true).setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(ForwardMessageRequest.getDefaultInstance())).setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(ForwardMessageResponse.getDefaultInstance())).setSchemaDescriptor(new ForwardMessageStreamingServiceMethodDescriptorSupplier("messageRequestHandler")).build();
                }
            }
        }
        return getMessageRequestHandlerMethod;
    }

    /**
     * Being volatile means a thread that skips the lock still sees a fully built descriptor.
     */
    private static volatile io.grpc.MethodDescriptor<ForwardMessageRequest, ForwardMessageResponse> getMessageRequestHandlerMethod;

    /**
     * The class holds only static factories and nested types, so it is never instantiated.
     */
    private ForwardMessageStreamingServiceGrpc() {
    }

    /**
     * The anonymous factory lets AbstractStub.newStub create the stub with default call options.
     * Later calls such as withDeadline go through build to make copies with changed options.
     */
    public static ForwardMessageStreamingServiceStub newStub(io.grpc.Channel channel) {
        io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceStub> factory = new io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceStub>() {
            @Override
            public ForwardMessageStreamingServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
                return new ForwardMessageStreamingServiceStub(channel, callOptions);
            }
        };
        return ForwardMessageStreamingServiceStub.newStub(factory, channel);
    }

    /**
     * This stub exposes the streaming call as a blocking BlockingClientCall rather than through
     * observers.
     */
    public static ForwardMessageStreamingServiceBlockingV2Stub newBlockingV2Stub(io.grpc.Channel channel) {
        io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceBlockingV2Stub> factory = new io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceBlockingV2Stub>() {
            @Override
            public ForwardMessageStreamingServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
                return new ForwardMessageStreamingServiceBlockingV2Stub(channel, callOptions);
            }
        };
        return ForwardMessageStreamingServiceBlockingV2Stub.newStub(factory, channel);
    }

    /**
     * The classic blocking stub offers no call for this service, because the only method is
     * bidirectional streaming.
     */
    public static ForwardMessageStreamingServiceBlockingStub newBlockingStub(io.grpc.Channel channel) {
        io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceBlockingStub> factory = new io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceBlockingStub>() {
            @Override
            public ForwardMessageStreamingServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
                return new ForwardMessageStreamingServiceBlockingStub(channel, callOptions);
            }
        };
        return ForwardMessageStreamingServiceBlockingStub.newStub(factory, channel);
    }

    /**
     * Like the classic blocking stub, the future stub has no method here, since a streaming call
     * cannot return a single future.
     */
    public static ForwardMessageStreamingServiceFutureStub newFutureStub(io.grpc.Channel channel) {
        io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceFutureStub> factory = new io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceFutureStub>() {
            @Override
            public ForwardMessageStreamingServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
                return new ForwardMessageStreamingServiceFutureStub(channel, callOptions);
            }
        };
        return ForwardMessageStreamingServiceFutureStub.newStub(factory, channel);
    }

    public interface AsyncService {

        /**
         * By default, calls fail with an UNIMPLEMENTED status until a subclass or implementer
         * overrides this method.
         */
        default io.grpc.stub.StreamObserver<ForwardMessageRequest> messageRequestHandler(io.grpc.stub.StreamObserver<ForwardMessageResponse> responseObserver) {
            return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getMessageRequestHandlerMethod(), responseObserver);
        }
    }

    /**
     * bindService is final, so a server implementation only overrides messageRequestHandler and
     * always registers through the shared static bindService.
     */
    public static abstract class ForwardMessageStreamingServiceImplBase implements io.grpc.BindableService, AsyncService {

        @Override
        public final io.grpc.ServerServiceDefinition bindService() {
            return ForwardMessageStreamingServiceGrpc.bindService(this);
        }
    }

    /**
     * A non-blocking client: responses arrive on the given observer, and requests are sent through
     * the observer that is returned.
     */
    public static final class ForwardMessageStreamingServiceStub extends io.grpc.stub.AbstractAsyncStub<ForwardMessageStreamingServiceStub> {
        private ForwardMessageStreamingServiceStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected ForwardMessageStreamingServiceStub build(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new ForwardMessageStreamingServiceStub(channel, callOptions);
        }

        /**
         * Each call opens a new ClientCall on the channel. The caller must end the request stream
         * with onCompleted or onError on the returned observer.
         */
        public io.grpc.stub.StreamObserver<ForwardMessageRequest> messageRequestHandler(io.grpc.stub.StreamObserver<ForwardMessageResponse> responseObserver) {
            return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(getChannel().newCall(getMessageRequestHandlerMethod(), getCallOptions()), responseObserver);
        }
    }

    public static final class ForwardMessageStreamingServiceBlockingV2Stub extends io.grpc.stub.AbstractBlockingStub<ForwardMessageStreamingServiceBlockingV2Stub> {
        private ForwardMessageStreamingServiceBlockingV2Stub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected ForwardMessageStreamingServiceBlockingV2Stub build(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new ForwardMessageStreamingServiceBlockingV2Stub(channel, callOptions);
        }

        /**
         * The returned call object lets the caller write requests and read responses in a blocking
         * way, both over one stream.
         */
        @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/10918")
        public io.grpc.stub.BlockingClientCall<ForwardMessageRequest, ForwardMessageResponse> messageRequestHandler() {
            return io.grpc.stub.ClientCalls.blockingBidiStreamingCall(getChannel(), getMessageRequestHandlerMethod(), getCallOptions());
        }
    }

    /**
     * Kept so the generated factory API is complete, though it has no callable methods for this
     * service.
     */
    public static final class ForwardMessageStreamingServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<ForwardMessageStreamingServiceBlockingStub> {
        private ForwardMessageStreamingServiceBlockingStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected ForwardMessageStreamingServiceBlockingStub build(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new ForwardMessageStreamingServiceBlockingStub(channel, callOptions);
        }
    }

    public static final class ForwardMessageStreamingServiceFutureStub extends io.grpc.stub.AbstractFutureStub<ForwardMessageStreamingServiceFutureStub> {
        private ForwardMessageStreamingServiceFutureStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected ForwardMessageStreamingServiceFutureStub build(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new ForwardMessageStreamingServiceFutureStub(channel, callOptions);
        }
    }

    /**
     * Implements all four gRPC handler shapes so one class can serve any method kind, but this
     * service only reaches the bidirectional invoke.
     */
    private static final class MethodHandlers<Req, Resp> implements io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>, io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>, io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>, io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final AsyncService serviceImpl;
        private final int methodId;

        MethodHandlers(AsyncService serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
            // No unary or server-streaming method exists, so reaching this overload is an
            // unexpected state and throws AssertionError.
            switch (methodId) {
                default:
                    throw new AssertionError();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public io.grpc.stub.StreamObserver<Req> invoke(io.grpc.stub.StreamObserver<Resp> responseObserver) {
            switch (methodId) {
                case METHODID_MESSAGE_REQUEST_HANDLER:
                    // The casts are unchecked but hold, because bindService creates this handler
                    // with ForwardMessageRequest and ForwardMessageResponse as its type arguments.
                    return (io.grpc.stub.StreamObserver<Req>) serviceImpl.messageRequestHandler((io.grpc.stub.StreamObserver<ForwardMessageResponse>) responseObserver);
                default:
                    throw new AssertionError();
            }
        }
    }

    public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
        // Registers the single method together with a bidirectional server handler. Each new call
        // invokes the service's messageRequestHandler to get that stream's request observer.
        return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor()).addMethod(getMessageRequestHandlerMethod(), io.grpc.stub.ServerCalls.asyncBidiStreamingCall(new MethodHandlers<ForwardMessageRequest, ForwardMessageResponse>(service, METHODID_MESSAGE_REQUEST_HANDLER))).build();
    }

    /**
     * Both suppliers share this base, so the file and service lookups stay consistent with the
     * descriptor from ClusterToClusterForwarderServices.
     */
    private static abstract class ForwardMessageStreamingServiceBaseDescriptorSupplier implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
        ForwardMessageStreamingServiceBaseDescriptorSupplier() {
        }

        @Override
        public Descriptors.FileDescriptor getFileDescriptor() {
            return ClusterToClusterForwarderServices.getDescriptor();
        }

        @Override
        public Descriptors.ServiceDescriptor getServiceDescriptor() {
            // Finds the service by name in the protobuf file descriptor, and returns null if no
            // service has that name.
            return getFileDescriptor().findServiceByName("ForwardMessageStreamingService");
        }
    }

    public static io.grpc.ServiceDescriptor getServiceDescriptor() {
        // Uses the same double-checked pattern as the method descriptor, reading the volatile
        // field into a local so the fast path reads it only once.
        io.grpc.ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (ForwardMessageStreamingServiceGrpc.class) {
                result = serviceDescriptor;
                if (result == null) {
                    // Calls getMessageRequestHandlerMethod, so the method descriptor is always
                    // built before the service that contains it.
                    serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME).setSchemaDescriptor(new ForwardMessageStreamingServiceFileDescriptorSupplier()).addMethod(getMessageRequestHandlerMethod()).build();
                }
            }
        }
        return result;
    }

    private static volatile io.grpc.ServiceDescriptor serviceDescriptor;
}
