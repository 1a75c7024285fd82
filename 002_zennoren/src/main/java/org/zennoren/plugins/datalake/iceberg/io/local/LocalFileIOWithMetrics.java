/*
 * Implements Iceberg's FileIO on the local filesystem, handing out input and output files wrapped
 * in decorators that share the injected MetricRegistry, so bytes written through them are counted
 * under ICEBERG_METRIC_PREFIX. Output and delete paths have a leading "file:" scheme stripped
 * before they are turned into local paths.
 */
package org.zennoren.plugins.datalake.iceberg.io.local;

import com.codahale.metrics.MetricRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.apache.iceberg.Files;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;

public class LocalFileIOWithMetrics implements FileIO {
    /**
     * Root of the metric names used by these classes; MetricsPositionOutputStream registers its
     * byte counter as this prefix plus ".write".
     */
    public static final String ICEBERG_METRIC_PREFIX = "org.zennoren.iceberg.file.io.local";

    private final MetricRegistry metricRegistry;

    public LocalFileIOWithMetrics(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    @Override
    public InputFile newInputFile(String path) {
        return new LocalInputFileDecorator(
                metricRegistry,
                Files.localInput(path)
        );
    }

    @Override
    public OutputFile newOutputFile(String path) {
        return new LocalOutputFileDecorator(metricRegistry, Files.localOutput(path.replaceFirst("^file:", "")));
    }

    @Override
    public void deleteFile(String path) {
        try {
            // deleteIfExists makes deleting an absent file a no-op, while other I/O failures are
            // rethrown unchecked because FileIO.deleteFile declares no checked exception.
            java.nio.file.Files.deleteIfExists(Path.of(path.replaceFirst("^file:", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
