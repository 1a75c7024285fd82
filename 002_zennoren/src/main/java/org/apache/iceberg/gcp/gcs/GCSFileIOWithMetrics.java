package org.apache.iceberg.gcp.gcs;

import org.apache.iceberg.gcp.GCPProperties;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.metrics.MetricsContext;

/**
 * GCS FileIO whose files report their bytes and operations to the given metrics context instead of
 * the one GCSFileIO sets up itself. It sits in GCSFileIO's package because the GCS file classes
 * are only visible there.
 */
public class GCSFileIOWithMetrics extends GCSFileIO {
    private final GCPProperties gcpProperties;
    private final MetricsContext metrics;

    public GCSFileIOWithMetrics(GCPProperties gcpProperties, MetricsContext metrics) {
        this.gcpProperties = gcpProperties;
        this.metrics = metrics;
    }

    @Override
    public InputFile newInputFile(String path) {
        return GCSInputFile.fromLocation(path, client(), gcpProperties, metrics);
    }

    @Override
    public InputFile newInputFile(String path, long length) {
        return GCSInputFile.fromLocation(path, length, client(), gcpProperties, metrics);
    }

    @Override
    public OutputFile newOutputFile(String path) {
        return GCSOutputFile.fromLocation(path, client(), gcpProperties, metrics);
    }
}
