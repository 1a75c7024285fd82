/*
 * Holds the injected bind address and opens a Prometheus HTTP server on its host and port whenever
 * create is called; each call opens a new server.
 */
package org.zennoren.plugins.common.metrics;

import com.google.common.net.HostAndPort;

import io.prometheus.client.exporter.HTTPServer;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.annotation.Nullable;

public class PrometheusHttpServerFactory {
    @Nullable
    private HostAndPort bindAddress;

    @Inject
    public PrometheusHttpServerFactory(@Named("prometheus_exporting_tcp_bind_address") @Nullable HostAndPort bindAddress) {
        this.bindAddress = bindAddress;
    }

    /**
     * The server binds when constructed, so a port that is already in use fails here with
     * IOException.
     */
    public HTTPServer create() throws IOException {
        return new HTTPServer(bindAddress.getHost(), bindAddress.getPort());
    }

    @Nullable
    public HostAndPort getBindAddress() {
        return bindAddress;
    }
}
