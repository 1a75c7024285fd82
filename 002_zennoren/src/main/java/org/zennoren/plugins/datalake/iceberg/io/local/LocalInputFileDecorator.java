/*
 * Wraps a local Iceberg input file so that bytes read through its streams are counted in a
 * Codahale MetricRegistry. Each newStream call fetches the counter named by the prefix plus
 * "read", opens the wrapped stream and returns an anonymous stream that forwards every call. Only
 * read results change the counter, and no op count is kept.
 */
package org.zennoren.plugins.datalake.iceberg.io.local;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.io.IOException;

import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.SeekableInputStream;
import org.graylog2.shared.metrics.MetricUtils;

import static org.zennoren.plugins.datalake.iceberg.io.local.LocalFileIOWithMetrics.ICEBERG_METRIC_PREFIX;

/**
 * Every stream opened on the file adds the bytes it reads to the shared "read" counter under
 * ICEBERG_METRIC_PREFIX. Length, location and existence pass straight through to the delegate.
 */
public class LocalInputFileDecorator implements InputFile {
    private final MetricRegistry metricRegistry;
    private final InputFile delegate;

    public LocalInputFileDecorator(MetricRegistry metricRegistry, InputFile localInputFile) {
        this.metricRegistry = metricRegistry;
        this.delegate = localInputFile;
    }

    @Override
    public long getLength() {
        return delegate.getLength();
    }

    @Override
    public SeekableInputStream newStream() {
        // Looked up on every newStream call, not in the constructor, so creating the decorator
        // touches no metric.
        final Counter readCounter = MetricUtils.getOrRegister(
                metricRegistry,
                MetricRegistry.name(ICEBERG_METRIC_PREFIX, "read"),
                new Counter());
        // Opened after the counter lookup, so a lookup that throws leaves no stream to close.
        final SeekableInputStream stream = delegate.newStream();
        return new SeekableInputStream() {
            @Override
            public long getPos() throws IOException {
                return stream.getPos();
            }

            @Override
            public void seek(long newPos) throws IOException {
                stream.seek(newPos);
            }

            @Override
            public int read() throws IOException {
                final int b = stream.read();
                // A byte from 0 to 255 adds one; -1 at end of stream adds nothing.
                if (b >= 0) {
                    readCounter.inc();
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                final int read = stream.read(b, off, len);
                // Asking for 8 bytes and getting 3 adds 3; a result of 0 or -1 adds nothing.
                if (read > 0) {
                    readCounter.inc(read);
                }
                return read;
            }

            @Override
            public void close() throws IOException {
                stream.close();
            }
        };
    }

    @Override
    public String location() {
        return delegate.location();
    }

    @Override
    public boolean exists() {
        return delegate.exists();
    }

    @Override
    public String toString() {
        return location();
    }
}
