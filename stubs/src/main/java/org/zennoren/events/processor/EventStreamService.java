// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import java.util.LinkedHashSet;
import java.util.Set;

/** The streams an event names as its sources. */
public class EventStreamService {
    /** The streams the search found messages in, kept to the definition's streams when it names any. */
    public Set<String> buildEventSourceStreams(Set<String> definitionStreams, Set<String> resultStreams) {
        final Set<String> streams = new LinkedHashSet<>(resultStreams);
        if (!definitionStreams.isEmpty()) {
            streams.retainAll(definitionStreams);
        }
        return streams;
    }
}
