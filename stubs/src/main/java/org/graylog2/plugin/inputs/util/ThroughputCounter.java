// Stand-in for the host server's input throughput counter: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs.util;

import java.util.concurrent.atomic.AtomicLong;

/** Counts the bytes a transport has read. */
public class ThroughputCounter {
    private final AtomicLong bytesRead = new AtomicLong();

    public void add(long bytes) {
        bytesRead.addAndGet(bytes);
    }

    public long getBytesRead() {
        return bytesRead.get();
    }
}
