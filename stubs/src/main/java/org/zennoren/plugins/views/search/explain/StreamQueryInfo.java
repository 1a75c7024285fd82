// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.explain;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;

/** What a query asks for: the streams named (if any), the streams the user may read, its time span and whether it is empty. */
public record StreamQueryInfo(Optional<Set<String>> requestedStreams,
                              Set<String> readableStreams,
                              Instant from,
                              Instant to,
                              boolean isEmptyQuery) {
}
