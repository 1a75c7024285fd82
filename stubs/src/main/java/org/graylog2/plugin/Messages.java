// Stand-in for the host server's message batches: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

/** The messages that a message processor takes and gives. */
@FunctionalInterface
public interface Messages extends Iterable<Message> {
}
