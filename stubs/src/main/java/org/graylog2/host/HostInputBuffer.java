// Stand-in for the host server's input buffer: the server that loads the plug-ins is not part of this project.
package org.graylog2.host;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.journal.RawMessage;

/**
 * Takes the raw messages that inputs read. The host example has no processing chain behind it: it
 * keeps them, in order, for whoever looks.
 */
@Singleton
public class HostInputBuffer implements InputBuffer {
    private final List<RawMessage> messages = new CopyOnWriteArrayList<>();

    @Override
    public void insert(RawMessage message) {
        messages.add(message);
    }

    public List<RawMessage> messages() {
        return List.copyOf(messages);
    }
}
