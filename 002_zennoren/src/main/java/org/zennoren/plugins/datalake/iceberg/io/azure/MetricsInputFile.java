/*
 * Wraps an Iceberg input file so that reads through it update two Iceberg metrics counters
 * supplied by the caller. newStream counts an op, opens the wrapped stream and hands it to a
 * private wrapper holding the same two counters, so every stream of one file adds to the same
 * totals. Length, location, existence, seeking and position pass through uncounted.
 */
package org.zennoren.plugins.datalake.iceberg.io.azure;

import java.io.IOException;

import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.SeekableInputStream;
import org.apache.iceberg.metrics.Counter;

/**
 * Counts one read op when a stream is opened and one per read call, plus the bytes read.
 */
public final class MetricsInputFile implements InputFile {
    private final InputFile delegate;
    private final Counter readBytes;
    private final Counter readOps;

    MetricsInputFile(InputFile delegate, Counter readBytes, Counter readOps) {
        this.delegate = delegate;
        this.readBytes = readBytes;
        this.readOps = readOps;
    }

    @Override
    public long getLength() {
        return delegate.getLength();
    }

    @Override
    public SeekableInputStream newStream() {
        // Counted before the wrapped stream is opened, so an open that throws still adds one op.
        readOps.increment();
        return new MetricsSeekableInputStream(delegate.newStream(), readBytes, readOps);
    }

    @Override
    public String location() {
        return delegate.location();
    }

    @Override
    public boolean exists() {
        return delegate.exists();
    }

    private static final class MetricsSeekableInputStream extends SeekableInputStream {
        private final SeekableInputStream delegate;
        private final Counter readBytes;
        private final Counter readOps;

        private MetricsSeekableInputStream(SeekableInputStream delegate, Counter readBytes, Counter readOps) {
            this.delegate = delegate;
            this.readBytes = readBytes;
            this.readOps = readOps;
        }

        @Override
        public long getPos() throws IOException {
            return delegate.getPos();
        }

        @Override
        public void seek(long newPos) throws IOException {
            delegate.seek(newPos);
        }

        @Override
        public int read() throws IOException {
            final int b = delegate.read();
            // Counted only after the wrapped read returns: a read that throws adds nothing, while
            // -1 at end of stream adds an op but no byte.
            readOps.increment();
            if (b >= 0) {
                readBytes.increment(1);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            final int read = delegate.read(b, off, len);
            readOps.increment();
            // A request for 10 bytes that returns 4 adds 4 bytes and one op; a result of 0 or -1
            // adds no bytes.
            if (read > 0) {
                readBytes.increment(read);
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
