// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

/** A message and the index (or write alias) it is to be written to. */
public record MessageWithIndex(ImmutableMessage message, String index) {
}
