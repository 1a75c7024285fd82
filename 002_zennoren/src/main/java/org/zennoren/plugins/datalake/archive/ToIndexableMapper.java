package org.zennoren.plugins.datalake.archive;

import java.io.IOException;

import org.graylog2.indexer.messages.Indexable;

/**
 * Turns one row read from a data lake into a document for the search index.
 */
public interface ToIndexableMapper<T> {
    Indexable toIndexable(T record) throws IOException;
}
