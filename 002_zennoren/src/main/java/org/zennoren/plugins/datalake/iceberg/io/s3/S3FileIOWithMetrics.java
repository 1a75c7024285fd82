/*
 * Builds every input and output file through the S3 factories, using the parent's client and the
 * properties and MetricsContext held here, so reads and writes of this FileIO all report to that
 * one context. Other S3FileIO operations are inherited unchanged.
 */
package org.zennoren.plugins.datalake.iceberg.io.s3;

import org.apache.iceberg.aws.s3.S3FileIO;
import org.apache.iceberg.aws.s3.S3FileIOProperties;
import org.apache.iceberg.aws.s3.S3InputFile;
import org.apache.iceberg.aws.s3.S3OutputFile;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.metrics.MetricsContext;
import org.apache.iceberg.util.SerializableSupplier;

import software.amazon.awssdk.services.s3.S3Client;

/**
 * S3 FileIO whose files report their bytes and operations to the given metrics context instead of
 * the one S3FileIO sets up itself.
 */
public class S3FileIOWithMetrics extends S3FileIO {
    /**
     * Also handed to the superclass; kept here because the fromLocation factories take it
     * directly.
     */
    private final S3FileIOProperties s3FileIOProperties;
    private final MetricsContext metrics;

    public S3FileIOWithMetrics(SerializableSupplier<S3Client> s3, S3FileIOProperties s3FileIOProperties, MetricsContext metrics) {
        super(s3, s3FileIOProperties);
        this.s3FileIOProperties = s3FileIOProperties;
        this.metrics = metrics;
    }

    @Override
    public InputFile newInputFile(String path) {
        return S3InputFile.fromLocation(path, client(), s3FileIOProperties, metrics);
    }

    @Override
    public InputFile newInputFile(String path, long length) {
        // The caller's length goes into the file, so it is created with its size already known.
        return S3InputFile.fromLocation(path, length, client(), s3FileIOProperties, metrics);
    }

    @Override
    public OutputFile newOutputFile(String path) {
        return S3OutputFile.fromLocation(path, client(), s3FileIOProperties, metrics);
    }
}
