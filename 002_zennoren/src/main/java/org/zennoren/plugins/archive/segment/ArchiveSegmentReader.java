package org.zennoren.plugins.archive.segment;

import java.io.IOException;
import java.util.Optional;

import org.zennoren.plugins.archive.indexer.IndexDocument;

/**
 * Yields one Optional per entry, so callers must handle empty elements.
 */
public interface ArchiveSegmentReader extends Iterable<Optional<IndexDocument>> {

    /**
     * Closes this segment reader and releases any system resources associated
     * with it.
     *
     * @throws IOException if an I/O error occurs
     */
    void close() throws IOException;
}
