/*
 * Output stream wrapper that passes each call to the delegate and, after a write returns, adds the
 * number of bytes written to a write counter. Every instance asks the registry for the counter
 * under the same name, the local prefix plus write, and the closed flag lets finalize close a
 * stream its owner forgot.
 */
package org.zennoren.plugins.datawarehouse.iceberg.io.local;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.io.IOException;

import org.apache.iceberg.io.PositionOutputStream;
import org.graylog2.shared.metrics.MetricUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A decorator of the local file PositionOutputStream that stores write metric data.
 */
public class MetricsPositionOutputStream extends PositionOutputStream {
    private static final Logger LOG = LoggerFactory.getLogger(MetricsPositionOutputStream.class);

    private final PositionOutputStream delegate;
    private final Counter writeCounter;
    private boolean closed;

    public MetricsPositionOutputStream(MetricRegistry metricRegistry, PositionOutputStream delegate) {
        this.delegate = delegate;
        this.writeCounter = MetricUtils.getOrRegister(metricRegistry, MetricRegistry.name(LocalFileIOWithMetrics.ICEBERG_METRIC_PREFIX, "write"), new Counter());
        this.closed = false;
    }

    @Override
    public long getPos() throws IOException {
        return delegate.getPos();
    }

    @Override
    public void write(byte[] b) throws IOException {
        delegate.write(b);
        // Counted only after the delegate accepts the bytes, so a write that throws adds nothing;
        // writing a 4-byte array adds 4.
        writeCounter.inc(b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        delegate.write(b, off, len);
        writeCounter.inc(len);
    }

    @Override
    public void write(int b) throws IOException {
        delegate.write(b);
        // A single-byte write adds exactly 1.
        writeCounter.inc();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
        // Set only after the delegate closes without error, so a failed close leaves the stream
        // marked open and finalize will try again.
        closed = true;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!closed) {
            LOG.warn("MetricsLocalPositionOutputStream was not closed properly!");
            close();
        }
    }
}
