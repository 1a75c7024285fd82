/*
 * Output file wrapper that hands callers a counting stream instead of the delegate's own, and
 * keeps the metrics registry attached when the file is turned back into an input file.
 */
package org.zennoren.plugins.datawarehouse.iceberg.io.local;

import com.codahale.metrics.MetricRegistry;

import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;

public class LocalOutputFileDecorator implements OutputFile {
    private final MetricRegistry metricRegistry;
    private final OutputFile delegate;

    public LocalOutputFileDecorator(MetricRegistry metricRegistry, OutputFile localOutputFile) {
        this.delegate = localOutputFile;
        this.metricRegistry = metricRegistry;
    }

    @Override
    public PositionOutputStream create() {
        // Both create and createOrOverwrite wrap the delegate stream, so writes through either
        // path are counted.
        return new MetricsPositionOutputStream(metricRegistry, delegate.create());
    }

    @Override
    public PositionOutputStream createOrOverwrite() {
        return new MetricsPositionOutputStream(metricRegistry, delegate.createOrOverwrite());
    }

    @Override
    public String location() {
        return delegate.location();
    }

    @Override
    public InputFile toInputFile() {
        return new LocalInputFileDecorator(metricRegistry, delegate.toInputFile());
    }

    @Override
    public String toString() {
        // Same text as location(), the delegate's path.
        return location();
    }
}
