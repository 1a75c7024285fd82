// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

/** A document that could not be written to an index, and why. */
public record IndexingError(Indexable message, String index, Error error) {
    public enum Type {
        IndexBlocked, MappingError, Unknown
    }

    public record Error(Type type, String errorMessage) {
    }

    public static IndexingError create(Indexable message, String index, Type type, String errorMessage) {
        return new IndexingError(message, index, new Error(type, errorMessage));
    }
}
