// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

/** A document and the index (or write alias) it is to be written to. */
public record IndexingRequest(String indexName, Indexable message) {
    public static IndexingRequest create(String indexName, Indexable message) {
        return new IndexingRequest(indexName, message);
    }
}
