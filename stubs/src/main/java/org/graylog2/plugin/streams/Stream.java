// Stand-in for the host server's streams: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.streams;

/** A stream that messages are routed into. */
public interface Stream {
    String getId();

    String getTitle();
}
