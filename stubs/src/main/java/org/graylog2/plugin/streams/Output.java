// Stand-in for the host server's streams: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.streams;

import java.util.Map;

/** A configured output: its id, title, type (the output class name) and configuration. */
public interface Output {
    String getId();

    String getTitle();

    String getType();

    Map<String, Object> getConfiguration();
}
