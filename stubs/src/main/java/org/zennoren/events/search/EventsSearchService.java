// Stand-in for the host server's events search: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.search;

import org.apache.shiro.subject.Subject;

import java.time.ZoneId;

/** Searches the events index for a user; with no search server configured, a search fails. */
public class EventsSearchService {
    public EventsSearchResult search(EventsSearchParameters parameters, Subject subject) {
        throw noSearchServer(parameters);
    }

    public EventsHistogramResult histogram(EventsSearchParameters parameters, Subject subject, ZoneId timeZone) {
        throw noSearchServer(parameters);
    }

    static IllegalStateException noSearchServer(EventsSearchParameters parameters) {
        return new IllegalStateException("No search server configured: events query <" + parameters.query() + "> was not run.");
    }
}
