/*
 * Local-filesystem FileIO that wraps each input and output file in a decorator holding the
 * MetricRegistry, so bytes written end up in a registry counter. Output and delete paths lose a
 * leading file: scheme first, so file:/data/t.avro becomes /data/t.avro.
 */
package org.zennoren.plugins.datawarehouse.iceberg.io.local;

import com.codahale.metrics.MetricRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.apache.iceberg.Files;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;

/**
 * Decorator for Iceberg local IO with metrics support.
 */
public class LocalFileIOWithMetrics implements FileIO {
    /**
     * Prefix for metric names; MetricsPositionOutputStream appends write to it.
     */
    public static final String ICEBERG_METRIC_PREFIX = "org.zennoren.iceberg.file.io.local";

    private final MetricRegistry metricRegistry;

    public LocalFileIOWithMetrics(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    @Override
    public InputFile newInputFile(String path) {
        return new LocalInputFileDecorator(metricRegistry, Files.localInput(path));
    }

    @Override
    public OutputFile newOutputFile(String path) {
        return new LocalOutputFileDecorator(metricRegistry, Files.localOutput(path.replaceFirst("^file:", "")));
    }

    @Override
    public void deleteFile(String path) {
        try {
            // deleteIfExists makes a missing file a no-op; an IOException is rethrown unchecked
            // because deleteFile declares no checked exception.
            java.nio.file.Files.deleteIfExists(Path.of(path.replaceFirst("^file:", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
