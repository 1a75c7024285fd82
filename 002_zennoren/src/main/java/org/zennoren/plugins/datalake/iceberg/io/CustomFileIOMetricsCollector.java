/*
 * Hands out Dropwizard counters for Iceberg file I/O from the injected shared metric registry,
 * keyed by storage backend and metric name.
 */
package org.zennoren.plugins.datalake.iceberg.io;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import jakarta.inject.Inject;

import org.zennoren.plugins.datalake.iceberg.DataLakeIcebergSettings;
import org.graylog2.shared.metrics.MetricUtils;

public class CustomFileIOMetricsCollector {

    private static final String ICEBERG_S3_METRIC_PREFIX = "org.zennoren.iceberg.file.io.s3.";
    private static final String ICEBERG_GCS_METRIC_PREFIX = "org.zennoren.iceberg.file.io.gcs.";
    private static final String ICEBERG_AZURE_METRIC_PREFIX = "org.zennoren.iceberg.file.io.azure.";

    private final MetricRegistry metricRegistry;

    @Inject
    public CustomFileIOMetricsCollector(final MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    /**
     * The metric is looked up or registered under prefix plus name, so the same type and name
     * always share one counter. For example, S3 with "read" gives
     * "org.zennoren.iceberg.file.io.s3.read".
     */
    public Counter getOrCreateCounter(final DataLakeIcebergSettings.Type backendType, final String name) {
        // Only S3, GCS and AZURE have a name prefix. FS and UNKNOWN fall to the default branch and
        // fail with IllegalArgumentException, so no counter is registered for them.
        final String suffix = switch (backendType) {
            case S3 -> ICEBERG_S3_METRIC_PREFIX;
            case GCS -> ICEBERG_GCS_METRIC_PREFIX;
            case AZURE -> ICEBERG_AZURE_METRIC_PREFIX;
            default -> throw new IllegalArgumentException("Unsupported backend type: " + backendType);
        };
        return MetricUtils.getOrRegister(metricRegistry, suffix + name, new Counter());
    }
}
