// Stand-in for the host server's events search: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.search;

import org.zennoren.events.event.EventDto;

import java.util.List;

/** The events a search found on this page, and how many matched in all. */
public record EventsSearchResult(List<Event> events, long totalEvents) {
    /** One found event and the index it is stored in. */
    public record Event(EventDto event, String indexName) {
    }
}
