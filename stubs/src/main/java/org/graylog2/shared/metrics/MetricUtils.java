// Stand-in for the host server's metrics helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

public final class MetricUtils {
    private MetricUtils() {
    }

    /** Returns the metric registered under the name, registering the given one if there is none. */
    public static <T extends Metric> T getOrRegister(MetricRegistry metricRegistry, String name, T metric) {
        return safelyRegister(metricRegistry, name, metric);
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
