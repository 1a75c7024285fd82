package org.zennoren.plugins.datalake.metrics;

import jakarta.inject.Inject;

import software.amazon.awssdk.metrics.MetricCollection;
import software.amazon.awssdk.metrics.MetricPublisher;

/**
 * Metrics publisher for the Amazon S3 client used by Iceberg.
 * <br>
 * Each published metric collection is handed over to the {@link S3ClientMetricsCollector}.
 */
public class IcebergS3MetricsPublisher implements MetricPublisher {
    private final S3ClientMetricsCollector clientCollector;

    @Inject
    public IcebergS3MetricsPublisher(S3ClientMetricsCollector s3ClientMetricsCollector) {
        this.clientCollector = s3ClientMetricsCollector;
    }

    @Override
    public void publish(MetricCollection metricCollection) {
        // Every collection is forwarded as is; the collector picks the records it translates and
        // ignores collections that lack an operation name.
        clientCollector.updateMetrics(metricCollection);
    }

    @Override
    public void close() {
        // Nothing to close
    }
}
