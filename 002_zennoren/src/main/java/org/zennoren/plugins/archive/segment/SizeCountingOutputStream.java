/*
 * Passes bytes through to a wrapped stream and counts them twice: once in this stream's own total,
 * read by getCount, and once in a metrics Counter that may be shared with other streams.
 */
package org.zennoren.plugins.archive.segment;

import com.codahale.metrics.Counter;
import com.google.common.base.Preconditions;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings({"WeakerAccess", "NullableProblems"})
public class SizeCountingOutputStream extends FilterOutputStream {
    private long count = 0;
    private final Counter totalCounter;

    public SizeCountingOutputStream(OutputStream out, Counter totalCounter) {
        super(Preconditions.checkNotNull(out));
        this.totalCounter = totalCounter;
    }

    public long getCount() {
        return count;
    }

    // Both counts grow only after the delegate write returns, so a write that throws adds nothing.
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
        totalCounter.inc(len);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count += 1;
        totalCounter.inc(1);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
