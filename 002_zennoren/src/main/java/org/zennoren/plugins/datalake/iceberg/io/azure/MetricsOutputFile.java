/*
 * Wraps an Iceberg OutputFile so that opening and writing through it increments shared write
 * counters, and passes the read counters on to any InputFile derived from it. Creating a stream
 * counts one write operation. Every write call on the returned stream counts another operation
 * along with its byte count. Positions, flushes and close pass straight through uncounted.
 */
package org.zennoren.plugins.datalake.iceberg.io.azure;

import java.io.IOException;

import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.metrics.Counter;

public final class MetricsOutputFile implements OutputFile {
    private final OutputFile delegate;
    private final Counter writeBytes;
    private final Counter writeOps;

    // forwarded to the InputFile returned by toInputFile()
    private final Counter readBytes;
    private final Counter readOps;

    MetricsOutputFile(OutputFile delegate, Counter writeBytes, Counter writeOps,
                      Counter readBytes, Counter readOps) {
        this.delegate = delegate;
        this.writeBytes = writeBytes;
        this.writeOps = writeOps;
        this.readBytes = readBytes;
        this.readOps = readOps;
    }

    @Override
    public PositionOutputStream create() {
        // The operation is counted before delegating, so a create that throws still adds one write
        // operation.
        writeOps.increment();
        return new MetricsPositionOutputStream(delegate.create(), writeBytes, writeOps);
    }

    @Override
    public PositionOutputStream createOrOverwrite() {
        writeOps.increment();
        return new MetricsPositionOutputStream(delegate.createOrOverwrite(), writeBytes, writeOps);
    }

    @Override
    public String location() {
        return delegate.location();
    }

    @Override
    public InputFile toInputFile() {
        return new MetricsInputFile(delegate.toInputFile(), readBytes, readOps);
    }

    private static final class MetricsPositionOutputStream extends PositionOutputStream {
        private final PositionOutputStream delegate;
        private final Counter writeBytes;
        private final Counter writeOps;

        private MetricsPositionOutputStream(PositionOutputStream delegate, Counter writeBytes, Counter writeOps) {
            this.delegate = delegate;
            this.writeBytes = writeBytes;
            this.writeOps = writeOps;
        }

        @Override
        public long getPos() throws IOException {
            // not a "true" operation
            return delegate.getPos();
        }

        @Override
        public void write(int b) throws IOException {
            delegate.write(b);
            writeOps.increment();
            // A single-byte write counts as one operation and one byte. Writing 10 bytes one at a
            // time adds 10 to each counter.
            writeBytes.increment(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Counting follows the delegate write, so a write that throws is not counted. A
            // zero-length call still counts one operation but adds no bytes. For example, len 4096
            // adds one operation and 4096 bytes.
            delegate.write(b, off, len);
            writeOps.increment();
            if (len > 0) {
                writeBytes.increment(len);
            }
        }

        @Override
        public void flush() throws IOException {
            // not a "true" operation
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            // Counting is already done at "cursor-level", no sane need to do again here.
            delegate.close();
        }
    }
}
