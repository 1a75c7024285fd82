/*
 * Wraps an Iceberg OutputFile so that both create and createOrOverwrite return a
 * MetricsPositionOutputStream counting bytes in the shared registry. Converting it to an InputFile
 * wraps that in LocalInputFileDecorator with the same registry, and location and toString pass
 * straight through to the delegate.
 */
package org.zennoren.plugins.datalake.iceberg.io.local;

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

    /**
     * Keeps the registry attached when a file that was just written is reopened for reading.
     */
    @Override
    public InputFile toInputFile() {
        return new LocalInputFileDecorator(metricRegistry, delegate.toInputFile());
    }

    @Override
    public String toString() {
        return location();
    }
}
