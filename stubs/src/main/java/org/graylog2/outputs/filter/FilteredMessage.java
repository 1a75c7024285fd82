// Stand-in for the host server's filtered message outputs: the server that loads the plug-ins is not part of this project.
package org.graylog2.outputs.filter;

import java.util.Map;
import java.util.Set;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.streams.Stream;

/** A message and, per destination type ("indexer", "data-lake", ...), the streams that route it there. */
public record FilteredMessage(Message message, Map<String, Set<Stream>> destinations) {
    public Set<Stream> streamsFor(String destinationType) {
        return destinations.getOrDefault(destinationType, Set.of());
    }
}
