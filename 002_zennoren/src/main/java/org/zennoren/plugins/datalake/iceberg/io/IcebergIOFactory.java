/*
 * Builds the Iceberg FileIO that matches the configured storage type. Local filesystem I/O gets
 * the metric registry directly. S3, GCS and Azure I/O each get a metrics context created for their
 * own backend type, so their counters land under separate name prefixes. Only S3 and GCS receive
 * Iceberg properties here; the Azure instance is built without them.
 */
package org.zennoren.plugins.datalake.iceberg.io;

import com.codahale.metrics.MetricRegistry;

import jakarta.inject.Inject;

import org.apache.iceberg.aws.s3.S3FileIOProperties;
import org.apache.iceberg.gcp.GCPProperties;
import org.apache.iceberg.gcp.gcs.GCSFileIOWithMetrics;
import org.apache.iceberg.io.FileIO;
import org.zennoren.plugins.datalake.iceberg.DataLakeIcebergSettings;
import org.zennoren.plugins.datalake.iceberg.IcebergS3ClientFactory;
import org.zennoren.plugins.datalake.iceberg.io.azure.AzureFileIOWithMetrics;
import org.zennoren.plugins.datalake.iceberg.io.local.LocalFileIOWithMetrics;
import org.zennoren.plugins.datalake.iceberg.io.s3.S3FileIOWithMetrics;

public class IcebergIOFactory {

    private final MetricRegistry metricRegistry;
    private final CustomFileIOMetricsContext.Factory customFileIOMetricsContextFactory;
    private final IcebergS3ClientFactory s3ClientFactory;

    @Inject
    public IcebergIOFactory(final MetricRegistry metricRegistry,
                            final CustomFileIOMetricsContext.Factory customFileIOMetricsContextFactory,
                            final IcebergS3ClientFactory s3ClientFactory) {
        this.metricRegistry = metricRegistry;
        this.customFileIOMetricsContextFactory = customFileIOMetricsContextFactory;
        this.s3ClientFactory = s3ClientFactory;
    }

    public FileIO create(DataLakeIcebergSettings settings) {
        return switch (settings.type()) {
            case FS -> new LocalFileIOWithMetrics(metricRegistry);
            // The S3 client is passed as a supplier. The client factory therefore runs with these
            // settings when the FileIO invokes it, not during this switch.
            case S3 -> new S3FileIOWithMetrics(
                    () -> s3ClientFactory.create(settings),
                    new S3FileIOProperties(settings.icebergProperties()),
                    customFileIOMetricsContextFactory.create(DataLakeIcebergSettings.Type.S3)
            );
            case GCS -> new GCSFileIOWithMetrics(
                    new GCPProperties(settings.icebergProperties()),
                    customFileIOMetricsContextFactory.create(DataLakeIcebergSettings.Type.GCS)
            );
            case AZURE -> new AzureFileIOWithMetrics(
                    customFileIOMetricsContextFactory.create(DataLakeIcebergSettings.Type.AZURE)
            );
            // UNKNOWN has no backing I/O, so creation fails with IllegalStateException. The switch
            // names every constant, so no default branch is required.
            case UNKNOWN -> throw new IllegalStateException("Unknown Iceberg IO configuration detected");
        };
    }
}
