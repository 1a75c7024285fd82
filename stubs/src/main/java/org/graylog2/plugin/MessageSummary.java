// Stand-in for the host server's plug-in API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

/** A message in the backlog of an event or alert, with the index it came from. */
public class MessageSummary {
    private final String index;
    private final Message message;

    public MessageSummary(String index, Message message) {
        this.index = index;
        this.message = message;
    }

    public String getIndex() {
        return index;
    }

    public Object getField(String key) {
        return message.getField(key);
    }

    public Message getRawMessage() {
        return message;
    }
}
