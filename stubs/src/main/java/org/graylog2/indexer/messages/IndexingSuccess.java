// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

/** A document written to an index. */
public record IndexingSuccess(Indexable message, String index) {
    public static IndexingSuccess create(Indexable message, String index) {
        return new IndexingSuccess(message, index);
    }
}
