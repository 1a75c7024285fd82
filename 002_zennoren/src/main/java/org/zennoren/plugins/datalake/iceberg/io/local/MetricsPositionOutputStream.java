/*
 * Forwards every write to a delegate PositionOutputStream and then adds the byte count to a
 * Counter named ICEBERG_METRIC_PREFIX + ".write", so all streams created against one registry feed
 * one running total. Position, flush and close pass straight through. A finalizer closes the
 * delegate and logs a warning if the stream was dropped without close.
 */
package org.zennoren.plugins.datalake.iceberg.io.local;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.io.IOException;

import org.apache.iceberg.io.PositionOutputStream;
import org.graylog2.shared.metrics.MetricUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.datalake.iceberg.io.local.LocalFileIOWithMetrics.ICEBERG_METRIC_PREFIX;

public class MetricsPositionOutputStream extends PositionOutputStream {
    private static final Logger LOG = LoggerFactory.getLogger(MetricsPositionOutputStream.class);

    private final PositionOutputStream delegate;
    private final Counter writeCounter;
    private boolean closed;

    public MetricsPositionOutputStream(MetricRegistry metricRegistry, PositionOutputStream delegate) {
        this.delegate = delegate;
        this.writeCounter = MetricUtils.getOrRegister(
                metricRegistry,
                MetricRegistry.name(ICEBERG_METRIC_PREFIX, "write"),
                new Counter());
        this.closed = false;
    }

    @Override
    public long getPos() throws IOException {
        return delegate.getPos();
    }

    @Override
    public void write(byte[] b) throws IOException {
        delegate.write(b);
        // The counter is bumped only after the delegate write returns, so a write that throws adds
        // nothing; a 10-byte array adds 10.
        writeCounter.inc(b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        delegate.write(b, off, len);
        // Only len is counted, not the whole array, e.g. writing 4 bytes at offset 2 of a 100-byte
        // buffer adds 4.
        writeCounter.inc(len);
    }

    @Override
    public void write(int b) throws IOException {
        delegate.write(b);
        // A single-byte write adds exactly one.
        writeCounter.inc();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
        // closed is set only after the delegate closes without throwing, so a failed close leaves
        // finalize free to try again.
        closed = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Safety net for streams that were never closed; it depends on garbage collection running
        // finalizers and is not a substitute for closing.
        if (!closed) {
            LOG.warn("MetricsLocalPositionOutputStream was not closed properly!");
            this.close();
        }
    }
}
