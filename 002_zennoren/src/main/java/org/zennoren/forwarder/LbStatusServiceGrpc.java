package org.zennoren.forwarder;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 */
@javax.annotation.Generated(
    value = "by gRPC proto compiler (version 1.70.0)",
    comments = "Source: services.proto")
@io.grpc.stub.annotations.GrpcGenerated
public final class LbStatusServiceGrpc {

  private LbStatusServiceGrpc() {}

  public static final java.lang.String SERVICE_NAME = "org.zennoren.cloud.forwarder.LbStatusService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      org.zennoren.forwarder.LbStatusResponse> getCheckMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Check",
      requestType = com.google.protobuf.Empty.class,
      responseType = org.zennoren.forwarder.LbStatusResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      org.zennoren.forwarder.LbStatusResponse> getCheckMethod() {
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, org.zennoren.forwarder.LbStatusResponse> getCheckMethod;
    if ((getCheckMethod = LbStatusServiceGrpc.getCheckMethod) == null) {
      synchronized (LbStatusServiceGrpc.class) {
        if ((getCheckMethod = LbStatusServiceGrpc.getCheckMethod) == null) {
          LbStatusServiceGrpc.getCheckMethod = getCheckMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, org.zennoren.forwarder.LbStatusResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "Check"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.zennoren.forwarder.LbStatusResponse.getDefaultInstance()))
              .setSchemaDescriptor(new LbStatusServiceMethodDescriptorSupplier("Check"))
              .build();
        }
      }
    }
    return getCheckMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static LbStatusServiceStub newStub(io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<LbStatusServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LbStatusServiceStub>() {
        @java.lang.Override
        public LbStatusServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new LbStatusServiceStub(channel, callOptions);
        }
      };
    return LbStatusServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static LbStatusServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<LbStatusServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LbStatusServiceBlockingV2Stub>() {
        @java.lang.Override
        public LbStatusServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new LbStatusServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return LbStatusServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static LbStatusServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<LbStatusServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LbStatusServiceBlockingStub>() {
        @java.lang.Override
        public LbStatusServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new LbStatusServiceBlockingStub(channel, callOptions);
        }
      };
    return LbStatusServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static LbStatusServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<LbStatusServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LbStatusServiceFutureStub>() {
        @java.lang.Override
        public LbStatusServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new LbStatusServiceFutureStub(channel, callOptions);
        }
      };
    return LbStatusServiceFutureStub.newStub(factory, channel);
  }

  /**
   */
  public interface AsyncService {

    /**
     */
    default void check(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<org.zennoren.forwarder.LbStatusResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCheckMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service LbStatusService.
   */
  public static abstract class LbStatusServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return LbStatusServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service LbStatusService.
   */
  public static final class LbStatusServiceStub
      extends io.grpc.stub.AbstractAsyncStub<LbStatusServiceStub> {
    private LbStatusServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LbStatusServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LbStatusServiceStub(channel, callOptions);
    }

    /**
     */
    public void check(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<org.zennoren.forwarder.LbStatusResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCheckMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service LbStatusService.
   */
  public static final class LbStatusServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<LbStatusServiceBlockingV2Stub> {
    private LbStatusServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LbStatusServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LbStatusServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     */
    public org.zennoren.forwarder.LbStatusResponse check(com.google.protobuf.Empty request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCheckMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service LbStatusService.
   */
  public static final class LbStatusServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<LbStatusServiceBlockingStub> {
    private LbStatusServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LbStatusServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LbStatusServiceBlockingStub(channel, callOptions);
    }

    /**
     */
    public org.zennoren.forwarder.LbStatusResponse check(com.google.protobuf.Empty request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCheckMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service LbStatusService.
   */
  public static final class LbStatusServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<LbStatusServiceFutureStub> {
    private LbStatusServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LbStatusServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LbStatusServiceFutureStub(channel, callOptions);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<org.zennoren.forwarder.LbStatusResponse> check(
        com.google.protobuf.Empty request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCheckMethod(), getCallOptions()), request);
    }
  }

  private static final int METHODID_CHECK = 0;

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
        case METHODID_CHECK:
          serviceImpl.check((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<org.zennoren.forwarder.LbStatusResponse>) responseObserver);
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
          getCheckMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.google.protobuf.Empty,
              org.zennoren.forwarder.LbStatusResponse>(
                service, METHODID_CHECK)))
        .build();
  }

  private static abstract class LbStatusServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    LbStatusServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return org.zennoren.forwarder.Services.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("LbStatusService");
    }
  }

  private static final class LbStatusServiceFileDescriptorSupplier
      extends LbStatusServiceBaseDescriptorSupplier {
    LbStatusServiceFileDescriptorSupplier() {}
  }

  private static final class LbStatusServiceMethodDescriptorSupplier
      extends LbStatusServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    LbStatusServiceMethodDescriptorSupplier(java.lang.String methodName) {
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
      synchronized (LbStatusServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new LbStatusServiceFileDescriptorSupplier())
              .addMethod(getCheckMethod())
              .build();
        }
      }
    }
    return result;
  }
}
