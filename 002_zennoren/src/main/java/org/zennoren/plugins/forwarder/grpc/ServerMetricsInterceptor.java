/*
 * For each incoming call, marks a meter named after this class, the full method name and "calls";
 * it wraps the call so that closing with any status other than OK also marks the matching "errors"
 * meter. The registry creates each meter on its first use.
 */
package org.zennoren.plugins.forwarder.grpc;

import com.codahale.metrics.MetricRegistry;
import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import jakarta.inject.Inject;

import static com.codahale.metrics.MetricRegistry.name;

/**
 * Counts the calls of each gRPC method, and those that did not end OK.
 */
public class ServerMetricsInterceptor implements ServerInterceptor {
    private final MetricRegistry metricRegistry;

    @Inject
    public ServerMetricsInterceptor(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        final String method = call.getMethodDescriptor().getFullMethodName();
        // name() joins its parts with dots, for example
        // "org.zennoren.plugins.forwarder.grpc.ServerMetricsInterceptor.pkg.Service/Method.calls";
        // the call is counted as it arrives, before the handler runs.
        metricRegistry.meter(name(ServerMetricsInterceptor.class, method, "calls")).mark();
        return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<>(call) {
            @Override
            public void close(Status status, Metadata trailers) {
                if (!status.isOk()) {
                    metricRegistry.meter(name(ServerMetricsInterceptor.class, method, "errors")).mark();
                }
                super.close(status, trailers);
            }
        }, headers);
    }
}
