/*
 * Wraps a Guava HashingOutputStream so the segment's hash is read exactly once, at close, and
 * stored in the segment metadata.
 */
package org.zennoren.plugins.archive.segment.checksum;

import com.google.common.hash.HashingOutputStream;

import java.io.FilterOutputStream;
import java.io.IOException;

import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;

/**
 * Passes writes on to the hashing stream and, when the segment is closed, records the hash of
 * everything written in the segment's metadata.
 */
@SuppressWarnings("NullableProblems")
class HashCollectingOutputStream extends FilterOutputStream {
    private final HashingOutputStream hashingOutputStream;
    private final SegmentMetadataCollector.Metadata segmentMetadata;
    private boolean closed = false;

    HashCollectingOutputStream(HashingOutputStream hashingOutputStream, SegmentMetadataCollector.Metadata segmentMetadata) {
        super(hashingOutputStream);
        this.hashingOutputStream = hashingOutputStream;
        this.segmentMetadata = segmentMetadata;
    }

    /**
     * Overridden because FilterOutputStream's version writes one byte at a time; this passes the
     * whole range to the hashing stream in one call.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Guards against a second close, which would ask the hashing stream for its hash again;
        // Guava leaves the result of a repeated hash() call unspecified.
        if (closed) {
            return;
        }
        closed = true;
        try {
            out.flush();
        } finally {
            // Runs even when flush fails. The hash is read after the underlying stream closes, so
            // it covers every byte written.
            out.close();
            segmentMetadata.setHash(hashingOutputStream.hash());
        }
    }
}
