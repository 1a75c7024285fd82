// Stand-in for the host server's streams: the server that loads the plug-ins is not part of this project.
package org.graylog2.streams;

import org.graylog2.plugin.streams.Output;

import java.util.Map;

/** An output as the host stores it. */
public record OutputImpl(String getId, String getTitle, String getType, Map<String, Object> getConfiguration) implements Output {
    public static OutputImpl create(String id, String title, String type, Map<String, Object> configuration) {
        return new OutputImpl(id, title, type, configuration);
    }
}
