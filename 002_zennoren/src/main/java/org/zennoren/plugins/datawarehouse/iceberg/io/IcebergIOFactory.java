package org.zennoren.plugins.datawarehouse.iceberg.io;

import com.codahale.metrics.MetricRegistry;

import jakarta.inject.Inject;

import org.apache.iceberg.aws.s3.S3FileIOProperties;
import org.apache.iceberg.io.FileIO;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergSettings;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergS3ClientFactory;
import org.zennoren.plugins.datawarehouse.iceberg.io.local.LocalFileIOWithMetrics;
import org.zennoren.plugins.datawarehouse.iceberg.io.s3.CustomS3FileIOMetricsContext;
import org.zennoren.plugins.datawarehouse.iceberg.io.s3.S3FileIOWithMetrics;

/**
 * Initializes the IO for table access.
 * Choosing the FileIO implementation is based on the configuration settings.
 */
public class IcebergIOFactory {
    private final MetricRegistry metricRegistry;
    private final CustomS3FileIOMetricsContext customS3FileIOMetricsContext;
    private final IcebergS3ClientFactory s3ClientFactory;

    @Inject
    public IcebergIOFactory(MetricRegistry metricRegistry, CustomS3FileIOMetricsContext customS3FileIOMetricsContext, IcebergS3ClientFactory s3ClientFactory) {
        this.metricRegistry = metricRegistry;
        this.customS3FileIOMetricsContext = customS3FileIOMetricsContext;
        this.s3ClientFactory = s3ClientFactory;
    }

    /**
     * Creates a new FileIO based on the provided settings.
     *
     * @param settings The settings for the warehouse.
     * @return The FileIO for table access.
     */
    public FileIO create(DataWarehouseIcebergSettings settings) {
        // Every settings type must map to an IO. UNKNOWN fails fast with IllegalStateException
        // rather than falling back to a default.
        return switch (settings.type()) {
            case UNKNOWN -> throw new IllegalStateException("Unknown Iceberg IO configuration detected");
            case FS -> new LocalFileIOWithMetrics(metricRegistry);
            // The S3 client is handed over as a supplier, so the client factory runs only when the
            // supplier is called. S3 properties come from the warehouse's Iceberg settings.
            case S3 ->
                    new S3FileIOWithMetrics(() -> s3ClientFactory.create(settings), new S3FileIOProperties(settings.icebergProperties()), customS3FileIOMetricsContext);
        };
    }
}
