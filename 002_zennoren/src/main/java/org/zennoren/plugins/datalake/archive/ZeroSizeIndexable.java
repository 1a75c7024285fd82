package org.zennoren.plugins.datalake.archive;

import java.util.Map;

import org.graylog2.indexer.messages.Indexable;
import org.graylog2.plugin.Message;

/**
 * A retrieved message that was already indexed when it came in. It has a size of zero, so indexing
 * it again is not counted as new traffic.
 */
public final class ZeroSizeIndexable implements Indexable {
    private final Message message;

    private ZeroSizeIndexable(Message message) {
        this.message = message;
    }

    public static ZeroSizeIndexable of(Message message) {
        return new ZeroSizeIndexable(message);
    }

    @Override
    public String getId() {
        return message.getId();
    }

    public long getSize() {
        return 0;
    }

    public Map<String, Object> getFields() {
        return Map.copyOf(message.getFields());
    }
}
