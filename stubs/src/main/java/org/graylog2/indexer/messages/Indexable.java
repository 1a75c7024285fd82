// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

/** A document that can be written to an index. */
public interface Indexable {
    String getId();
}
