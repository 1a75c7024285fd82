package org.zennoren.plugins.archive.segment;

import java.io.IOException;

import org.zennoren.plugins.archive.indexer.IndexDocument;

/**
 * Accepts IndexDocument objects or raw bytes. Callers must close it to release the segment's
 * resources.
 */
public interface ArchiveSegmentWriter {
    void write(IndexDocument indexDocument) throws IOException;

    void write(byte[] bytes) throws IOException;

    /**
     * Closes this segment writer and releases any system resources associated
     * with it.
     *
     * @throws IOException if an I/O error occurs
     */
    void close() throws IOException;
}
