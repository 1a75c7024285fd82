// Stand-in for the host server's metrics helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

public final class MetricUtils {
    private MetricUtils() {
    }

    /** Registers the metric, or returns the one already registered under the name. */
    @SuppressWarnings("unchecked")
    public static <T extends Metric> T safelyRegister(MetricRegistry metricRegistry, String name, T metric) {
        try {
            return metricRegistry.register(name, metric);
        } catch (IllegalArgumentException e) {
            return (T) metricRegistry.getMetrics().get(name);
        }
    }
}
