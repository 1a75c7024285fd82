/*
 * Runs as a Guava idle service that, when enabled, registers Dropwizard metrics in the default
 * Prometheus registry and serves them from an HTTP server. startUp registers the collector first
 * and then opens the server; any failure unregisters the collector and is only logged, so the
 * service still starts without exporting. shutDown unregisters the collector and stops the server,
 * reading the server and collector fields that startUp filled in.
 */
package org.zennoren.plugins.common.metrics;

import com.google.common.util.concurrent.AbstractIdleService;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.HTTPServer;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports Dropwizard metrics as Prometheus metrics. The format conversion logic is implemented in the prometheus lib.
 * The metrics are exposed to polling consumers from a lightweight HTTP server on a separate port.
 */
@Singleton
public class PrometheusMapperExporter extends AbstractIdleService {
    private static final Logger log = LoggerFactory.getLogger(PrometheusMapperExporter.class);
    /**
     * Checked in both startUp and shutDown; when false neither touches the registry or the server.
     */
    private final boolean prometheusExportingEnabled;

    private PrometheusHttpServerFactory httpServerFactory;
    private FilteredPrometheusDropwizardMetricsFactory prometheusMetricsFactory;
    /**
     * Stays null when exporting is disabled or startup failed before the server was created.
     */
    private HTTPServer server;
    private Collector prometheusMetricsCollector;

    @Inject
    public PrometheusMapperExporter(@Named("prometheus_exporting_enabled") boolean prometheusExportingEnabled,
                                    PrometheusHttpServerFactory httpServerFactory,
                                    FilteredPrometheusDropwizardMetricsFactory prometheusMetricsFactory) {
        this.prometheusExportingEnabled = prometheusExportingEnabled;
        this.httpServerFactory = httpServerFactory;
        this.prometheusMetricsFactory = prometheusMetricsFactory;
    }

    @Override
    protected void startUp() {
        if (prometheusExportingEnabled) {
            try {
                final DropwizardExports dropwizardExports = prometheusMetricsFactory.create();
                prometheusMetricsCollector = dropwizardExports.register();

                server = httpServerFactory.create();
                log.info("Prometheus metrics are now exporting on [{}].", httpServerFactory.getBindAddress());
            } catch (Exception e) {
                // Startup can fail after registration, for example when the port is taken, so the
                // collector is removed to keep unexported metrics out of the default registry.
                unregisterCollector();
                log.error("Failed to start Prometheus metrics server on [{}]. " +
                        "Metrics will not be exported", httpServerFactory.getBindAddress(), e);
            }
        } else {
            log.info("Prometheus metrics exporting is disabled. This can be enabled with prometheus_exporting_enabled=true");
        }
    }

    /**
     * Exceptions from stopping the server are logged and not rethrown, so shutdown finishes even
     * when the server fails to stop cleanly.
     */
    @Override
    protected void shutDown() {
        if (prometheusExportingEnabled) {
            unregisterCollector();
            log.debug("Attempting to shut down metrics exporting.");
            if (server != null) {
                try {
                    server.stop();
                    log.debug("Metrics exporting stopped successfully.");
                } catch (Exception e) {
                    log.error("Failed to shutdown Prometheus metrics server.", e);
                }
            }
        }
    }

    /**
     * The null check covers both disabled exporting and a failure before registration.
     */
    private void unregisterCollector() {
        if (prometheusMetricsCollector != null) {
            CollectorRegistry.defaultRegistry.unregister(prometheusMetricsCollector);
        }
    }

}
