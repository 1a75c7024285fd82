/*
 * Adapts the AWS SDK metric publisher interface by forwarding each published collection,
 * unchanged, to the injected S3ClientMetricsCollector, which turns it into registry metrics; close
 * does nothing.
 */
package org.zennoren.plugins.datawarehouse.metrics;

import jakarta.inject.Inject;

import software.amazon.awssdk.metrics.MetricCollection;
import software.amazon.awssdk.metrics.MetricPublisher;

public class IcebergS3MetricsPublisher implements MetricPublisher {

    private final S3ClientMetricsCollector clientCollector;

    @Inject
    public IcebergS3MetricsPublisher(S3ClientMetricsCollector s3ClientMetricsCollector) {
        this.clientCollector = s3ClientMetricsCollector;
    }

    @Override
    public void publish(MetricCollection metricCollection) {
        clientCollector.updateMetrics(metricCollection);
    }

    @Override
    public void close() {
    }

}
