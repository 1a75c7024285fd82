package org.zennoren.plugins.archive.segment.compression;

import java.io.FilterOutputStream;
import java.io.IOException;

import org.zennoren.plugins.archive.segment.SizeCountingOutputStream;

/**
 * A segment's output: writes go to the counter before compression; the counter after compression
 * tells how many bytes have reached the file so far.
 */
@SuppressWarnings("NullableProblems")
public class CompressedCountingOutputStream extends FilterOutputStream {
    private final SizeCountingOutputStream compressedCounter;

    public CompressedCountingOutputStream(SizeCountingOutputStream uncompressedCounter, SizeCountingOutputStream compressedCounter) {
        super(uncompressedCounter);
        this.compressedCounter = compressedCounter;
    }

    public long getCountCompressed() {
        return compressedCounter.getCount();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
