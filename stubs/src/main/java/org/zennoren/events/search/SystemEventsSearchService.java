// Stand-in for the host server's events search: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.search;

import java.util.Set;

/** Searches the events of the given streams without a user's permissions; with no search server configured, a search fails. */
public class SystemEventsSearchService {
    public EventsSearchResult search(EventsSearchParameters parameters, Set<String> streams) {
        throw EventsSearchService.noSearchServer(parameters);
    }
}
