// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

import java.util.Map;

import org.graylog2.plugin.Message;

/** A read-only view of a message that is handed to the indexer. */
public final class ImmutableMessage implements Indexable {
    private final Message message;

    private ImmutableMessage(Message message) {
        this.message = message;
    }

    public static ImmutableMessage wrap(Message message) {
        return new ImmutableMessage(message);
    }

    @Override
    public String getId() {
        return message.getId();
    }

    public Map<String, Object> getFields() {
        return Map.copyOf(message.getFields());
    }
}
