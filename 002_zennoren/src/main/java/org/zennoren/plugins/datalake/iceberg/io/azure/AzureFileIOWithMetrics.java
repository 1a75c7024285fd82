/*
 * Provides Hadoop-backed Iceberg FileIO for Azure storage that counts reads and writes. initialize
 * must run before files are opened. It sets up the inherited Hadoop I/O, fetches four counters
 * from the injected metrics context, and builds a Hadoop Configuration from the Azure account
 * settings plus passthrough filesystem keys. Every input and output file handed out is wrapped, so
 * reads and writes feed those counters.
 */
package org.zennoren.plugins.datalake.iceberg.io.azure;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.hadoop.HadoopFileIO;
import org.apache.iceberg.io.FileIOMetricsContext;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.metrics.Counter;
import org.apache.iceberg.metrics.MetricsContext;
import org.apache.iceberg.metrics.MetricsContext.Unit;

public class AzureFileIOWithMetrics extends HadoopFileIO {

    private final MetricsContext metrics;
    /**
     * These four are set only by initializeMetrics, so they stay null until initialize has run.
     */
    private transient Counter readBytes;
    private transient Counter readOps;
    private transient Counter writeBytes;
    private transient Counter writeOps;

    public AzureFileIOWithMetrics(MetricsContext metrics) {
        this.metrics = metrics;
    }

    @Override
    public void initialize(Map<String, String> properties) {
        super.initialize(properties);

        initializeMetrics();

        // Fails with IllegalArgumentException when the blob host name or account key is absent or
        // blank, before any Configuration is set.
        AzureProperties azureProperties = AzureProperties.from(properties);

        Configuration config = new Configuration();

        azureProperties.applyTo(config);

        // propagate 1:1 "fs.*" properties
        properties.forEach((k, v) -> {
            if (v == null) {
                return;
            }
            if (k.startsWith("fs.")) {
                config.set(k, v);
            }
        });

        // Pins the Configuration's class loader to this class's loader, so Hadoop looks up the
        // configured filesystem implementation class through it.
        config.setClassLoader(getClass().getClassLoader());
        setConf(config);
    }

    private void initializeMetrics() {
        this.readBytes = metrics.counter(FileIOMetricsContext.READ_BYTES, Unit.BYTES);
        this.readOps = metrics.counter(FileIOMetricsContext.READ_OPERATIONS);
        this.writeBytes = metrics.counter(FileIOMetricsContext.WRITE_BYTES, Unit.BYTES);
        this.writeOps = metrics.counter(FileIOMetricsContext.WRITE_OPERATIONS);
    }

    @Override
    public InputFile newInputFile(String path) {
        return new MetricsInputFile(super.newInputFile(path), readBytes, readOps);
    }

    @Override
    public InputFile newInputFile(String path, long length) {
        return new MetricsInputFile(super.newInputFile(path, length), readBytes, readOps);
    }

    @Override
    public OutputFile newOutputFile(String path) {
        // Output files also get the read counters, so an input view taken from a written file is
        // still counted as reads.
        return new MetricsOutputFile(super.newOutputFile(path), writeBytes, writeOps, readBytes, readOps);
    }
}
