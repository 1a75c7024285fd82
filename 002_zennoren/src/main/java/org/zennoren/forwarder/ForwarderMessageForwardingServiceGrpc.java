package org.zennoren.forwarder;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 */
@javax.annotation.Generated(
    value = "by gRPC proto compiler (version 1.70.0)",
    comments = "Source: services.proto")
@io.grpc.stub.annotations.GrpcGenerated
public final class ForwarderMessageForwardingServiceGrpc {

  private ForwarderMessageForwardingServiceGrpc() {}

  public static final java.lang.String SERVICE_NAME = "org.zennoren.cloud.forwarder.ForwarderMessageForwardingService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<org.zennoren.forwarder.ForwarderMessageRequest,
      org.zennoren.forwarder.ForwarderMessageResponse> getForwardMessagesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ForwardMessages",
      requestType = org.zennoren.forwarder.ForwarderMessageRequest.class,
      responseType = org.zennoren.forwarder.ForwarderMessageResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<org.zennoren.forwarder.ForwarderMessageRequest,
      org.zennoren.forwarder.ForwarderMessageResponse> getForwardMessagesMethod() {
    io.grpc.MethodDescriptor<org.zennoren.forwarder.ForwarderMessageRequest, org.zennoren.forwarder.ForwarderMessageResponse> getForwardMessagesMethod;
    if ((getForwardMessagesMethod = ForwarderMessageForwardingServiceGrpc.getForwardMessagesMethod) == null) {
      synchronized (ForwarderMessageForwardingServiceGrpc.class) {
        if ((getForwardMessagesMethod = ForwarderMessageForwardingServiceGrpc.getForwardMessagesMethod) == null) {
          ForwarderMessageForwardingServiceGrpc.getForwardMessagesMethod = getForwardMessagesMethod =
              io.grpc.MethodDescriptor.<org.zennoren.forwarder.ForwarderMessageRequest, org.zennoren.forwarder.ForwarderMessageResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ForwardMessages"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.zennoren.forwarder.ForwarderMessageRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.zennoren.forwarder.ForwarderMessageResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ForwarderMessageForwardingServiceMethodDescriptorSupplier("ForwardMessages"))
              .build();
        }
      }
    }
    return getForwardMessagesMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ForwarderMessageForwardingServiceStub newStub(io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<ForwarderMessageForwardingServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ForwarderMessageForwardingServiceStub>() {
        @java.lang.Override
        public ForwarderMessageForwardingServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ForwarderMessageForwardingServiceStub(channel, callOptions);
        }
      };
    return ForwarderMessageForwardingServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static ForwarderMessageForwardingServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<ForwarderMessageForwardingServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ForwarderMessageForwardingServiceBlockingV2Stub>() {
        @java.lang.Override
        public ForwarderMessageForwardingServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ForwarderMessageForwardingServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return ForwarderMessageForwardingServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ForwarderMessageForwardingServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<ForwarderMessageForwardingServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ForwarderMessageForwardingServiceBlockingStub>() {
        @java.lang.Override
        public ForwarderMessageForwardingServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ForwarderMessageForwardingServiceBlockingStub(channel, callOptions);
        }
      };
    return ForwarderMessageForwardingServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ForwarderMessageForwardingServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<ForwarderMessageForwardingServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ForwarderMessageForwardingServiceFutureStub>() {
        @java.lang.Override
        public ForwarderMessageForwardingServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ForwarderMessageForwardingServiceFutureStub(channel, callOptions);
        }
      };
    return ForwarderMessageForwardingServiceFutureStub.newStub(factory, channel);
  }

  /**
   */
  public interface AsyncService {

    /**
     */
    default void forwardMessages(org.zennoren.forwarder.ForwarderMessageRequest request,
        io.grpc.stub.StreamObserver<org.zennoren.forwarder.ForwarderMessageResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getForwardMessagesMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service ForwarderMessageForwardingService.
   */
  public static abstract class ForwarderMessageForwardingServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return ForwarderMessageForwardingServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service ForwarderMessageForwardingService.
   */
  public static final class ForwarderMessageForwardingServiceStub
      extends io.grpc.stub.AbstractAsyncStub<ForwarderMessageForwardingServiceStub> {
    private ForwarderMessageForwardingServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ForwarderMessageForwardingServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ForwarderMessageForwardingServiceStub(channel, callOptions);
    }

    /**
     */
    public void forwardMessages(org.zennoren.forwarder.ForwarderMessageRequest request,
        io.grpc.stub.StreamObserver<org.zennoren.forwarder.ForwarderMessageResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getForwardMessagesMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service ForwarderMessageForwardingService.
   */
  public static final class ForwarderMessageForwardingServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<ForwarderMessageForwardingServiceBlockingV2Stub> {
    private ForwarderMessageForwardingServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ForwarderMessageForwardingServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ForwarderMessageForwardingServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     */
    public org.zennoren.forwarder.ForwarderMessageResponse forwardMessages(org.zennoren.forwarder.ForwarderMessageRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getForwardMessagesMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service ForwarderMessageForwardingService.
   */
  public static final class ForwarderMessageForwardingServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<ForwarderMessageForwardingServiceBlockingStub> {
    private ForwarderMessageForwardingServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ForwarderMessageForwardingServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ForwarderMessageForwardingServiceBlockingStub(channel, callOptions);
    }

    /**
     */
    public org.zennoren.forwarder.ForwarderMessageResponse forwardMessages(org.zennoren.forwarder.ForwarderMessageRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getForwardMessagesMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service ForwarderMessageForwardingService.
   */
  public static final class ForwarderMessageForwardingServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<ForwarderMessageForwardingServiceFutureStub> {
    private ForwarderMessageForwardingServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ForwarderMessageForwardingServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ForwarderMessageForwardingServiceFutureStub(channel, callOptions);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<org.zennoren.forwarder.ForwarderMessageResponse> forwardMessages(
        org.zennoren.forwarder.ForwarderMessageRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getForwardMessagesMethod(), getCallOptions()), request);
    }
  }

  private static final int METHODID_FORWARD_MESSAGES = 0;

  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_FORWARD_MESSAGES:
          serviceImpl.forwardMessages((org.zennoren.forwarder.ForwarderMessageRequest) request,
              (io.grpc.stub.StreamObserver<org.zennoren.forwarder.ForwarderMessageResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getForwardMessagesMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              org.zennoren.forwarder.ForwarderMessageRequest,
              org.zennoren.forwarder.ForwarderMessageResponse>(
                service, METHODID_FORWARD_MESSAGES)))
        .build();
  }

  private static abstract class ForwarderMessageForwardingServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ForwarderMessageForwardingServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return org.zennoren.forwarder.Services.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("ForwarderMessageForwardingService");
    }
  }

  private static final class ForwarderMessageForwardingServiceFileDescriptorSupplier
      extends ForwarderMessageForwardingServiceBaseDescriptorSupplier {
    ForwarderMessageForwardingServiceFileDescriptorSupplier() {}
  }

  private static final class ForwarderMessageForwardingServiceMethodDescriptorSupplier
      extends ForwarderMessageForwardingServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    ForwarderMessageForwardingServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ForwarderMessageForwardingServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ForwarderMessageForwardingServiceFileDescriptorSupplier())
              .addMethod(getForwardMessagesMethod())
              .build();
        }
      }
    }
    return result;
  }
}
