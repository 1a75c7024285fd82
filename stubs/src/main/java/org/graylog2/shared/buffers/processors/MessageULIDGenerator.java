// Stand-in for the host server's message id generator: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.buffers.processors;

import de.huxhorn.sulky.ulid.ULID;
import jakarta.inject.Singleton;
import org.graylog2.plugin.Message;

/** Makes the ULID of a message from its timestamp (now when it has none), so ids sort by time. */
@Singleton
public class MessageULIDGenerator {
    private final ULID ulid = new ULID();

    public String createULID(Message message) {
        final long timestamp = message.getTimestamp() == null ? System.currentTimeMillis() : message.getTimestamp().getMillis();
        return ulid.nextULID(timestamp);
    }
}
