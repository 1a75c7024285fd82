// Stand-in for the host server's lookup event: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.events;

import java.util.Set;

/** Posted on the cluster event bus when data adapters were created or updated. */
public record DataAdaptersUpdated(Set<String> ids) {
    public static DataAdaptersUpdated create(String id) {
        return new DataAdaptersUpdated(Set.of(id));
    }
}
