// Stand-in for the host server's streams: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.streams;

/** A stream that messages are routed into. */
public interface Stream {
    /** The id of the stream that holds the events of event definitions. */
    String DEFAULT_EVENTS_STREAM_ID = "000000000000000000000002";

    String getId();

    String getTitle();

    String getDescription();
}
