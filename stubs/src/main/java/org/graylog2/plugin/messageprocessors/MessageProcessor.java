// Stand-in for the host server's message processors: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.messageprocessors;

import org.graylog2.plugin.Messages;

/** Processes the messages that inputs read before they are stored; plug-ins register them with addMessageProcessor. */
public interface MessageProcessor {
    Messages process(Messages messages);

    /** The name and class of a processor, as the host lists them. */
    interface Descriptor {
        String name();

        String className();
    }
}
