/*
 * Hands out Dropwizard counters from the injected MetricRegistry, naming each by a fixed dotted
 * prefix plus the caller's name; CustomS3FileIOMetricsContext calls it for every Iceberg counter
 * it builds.
 */
package org.zennoren.plugins.datawarehouse.iceberg.io.s3;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import jakarta.inject.Inject;

import org.graylog2.shared.metrics.MetricUtils;

public class S3FileIOMetricsCollector {
    /**
     * Ends in a dot, so the caller's name needs no separator.
     */
    private static final String ICEBERG_METRIC_SUFFIX = "org.zennoren.iceberg.file.io.s3.";

    private final MetricRegistry metricRegistry;

    @Inject
    public S3FileIOMetricsCollector(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    /**
     * The name is appended directly to the prefix. For example, "read" becomes
     * "org.zennoren.iceberg.file.io.s3.read".
     */
    public Counter getOrCreateCounter(String name) {
        return MetricUtils.getOrRegister(metricRegistry, ICEBERG_METRIC_SUFFIX + name, new Counter());
    }
}
