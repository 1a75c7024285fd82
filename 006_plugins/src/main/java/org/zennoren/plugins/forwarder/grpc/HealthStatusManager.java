/*
 * Mirrors the server's load-balancer status into the standard gRPC health service. A DEAD status
 * is reported as NOT_SERVING, and any other status as SERVING. start seeds the status from the
 * current lifecycle and then subscribes to lifecycle events, which lifecycleChanged applies from
 * then on. stop unsubscribes and puts the delegate into its terminal state. getHealthService
 * exposes the delegate's service so it can be bound to a gRPC server.
 */
package org.zennoren.plugins.forwarder.grpc;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import io.grpc.BindableService;
import io.grpc.health.v1.HealthCheckResponse;

import javax.inject.Inject;

import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.graylog2.plugin.lifecycles.LoadBalancerStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthStatusManager {

    private static final Logger log = LoggerFactory.getLogger(HealthStatusManager.class);

    private final EventBus eventBus;
    private final ServerStatus serverStatus;
    private final io.grpc.protobuf.services.HealthStatusManager delegate;

    @Inject
    public HealthStatusManager(EventBus eventBus,
                               ServerStatus serverStatus) {
        this.eventBus = eventBus;
        this.serverStatus = serverStatus;
        this.delegate = new io.grpc.protobuf.services.HealthStatusManager();
    }

    public void start() {
        // Seeding before registering means the health service already has a status if no lifecycle
        // event ever arrives.
        setStatus(serverStatus.getLifecycle().getLoadbalancerStatus());
        eventBus.register(this);
    }

    public void stop() {
        try {
            eventBus.unregister(this);
            // Once in the terminal state, the gRPC delegate ignores further status changes.
            delegate.enterTerminalState();
        } catch (Exception e) {
            log.warn("Could not cleanly shut down health status manager: {}", e.getMessage());
        }
    }

    @Subscribe
    public void lifecycleChanged(Lifecycle lifecycle) {
        setStatus(lifecycle.getLoadbalancerStatus());
    }

    public BindableService getHealthService() {
        return delegate.getHealthService();
    }

    private void setStatus(LoadBalancerStatus lbStatus) {
        if (lbStatus == LoadBalancerStatus.DEAD) {
            // The empty service name is the server-wide entry of the gRPC health protocol.
            delegate.setStatus("", HealthCheckResponse.ServingStatus.NOT_SERVING);
        } else {
            delegate.setStatus("", HealthCheckResponse.ServingStatus.SERVING);
        }
    }
}
