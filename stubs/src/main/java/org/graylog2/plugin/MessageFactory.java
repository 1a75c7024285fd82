// Stand-in for the host server's message factory: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import org.joda.time.DateTime;

public class MessageFactory {
    public Message createMessage(String message, String source, DateTime timestamp) {
        return new Message(message, source, timestamp);
    }
}
