// Stand-in for the host server's input buffer: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.buffers;

import org.graylog2.plugin.journal.RawMessage;

/** Where inputs put the raw messages they read. */
public interface InputBuffer {
    void insert(RawMessage message);
}
