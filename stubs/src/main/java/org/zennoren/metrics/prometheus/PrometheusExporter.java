// Stand-in for the host server's Prometheus exporter: the server that loads the plug-ins is not part of this project.
package org.zennoren.metrics.prometheus;

import com.codahale.metrics.MetricRegistry;
import io.prometheus.client.Collector;
import io.prometheus.client.dropwizard.DropwizardExports;
import jakarta.inject.Inject;

/** Exposes the node's metrics in the Prometheus format. */
public class PrometheusExporter {
    private final MetricRegistry metricRegistry;

    @Inject
    public PrometheusExporter(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    public Collector createCollector() {
        return new DropwizardExports(metricRegistry);
    }
}
