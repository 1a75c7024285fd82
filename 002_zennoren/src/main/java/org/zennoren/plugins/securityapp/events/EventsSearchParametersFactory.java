/*
 * Builds event search parameters for the security event flows. Lookups by id search all time, use
 * an empty filter and sort newest first. The pagination variants copy existing parameters and
 * either replace the query with an id list or append an exclusion clause. Id lists are joined by
 * orIds as "id:a OR id:b".
 */
package org.zennoren.plugins.securityapp.events;

import java.util.Set;

import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;

public class EventsSearchParametersFactory {

    /**
     * A single result on the first page is enough, since the query matches one id.
     */
    static EventsSearchParameters createForEvent(String eventId) {
        return EventsSearchParameters.builder()
                .page(1)
                .perPage(1)
                .timerange(RelativeRange.allTime())
                .query("id:" + eventId)
                .filter(EventsSearchFilter.empty())
                .sortBy("timestamp")
                .sortDirection(EventsSearchParameters.SortDirection.DESC)
                .build();
    }

    /**
     * Fetches the events with the given ids: one page holding them all, over all time, newest first.
     */
    static EventsSearchParameters createForEvents(Set<String> eventIds) {
        return EventsSearchParameters.builder()
                .page(1)
                .perPage(Math.max(1, eventIds.size()))
                .timerange(RelativeRange.allTime())
                .query(eventIds.isEmpty() ? "" : orIds(eventIds))
                .filter(EventsSearchFilter.empty())
                .sortBy("timestamp")
                .sortDirection(EventsSearchParameters.SortDirection.DESC)
                .build();
    }

    /**
     * The query is replaced only when the flag is set; otherwise the parameters are copied
     * unchanged. Null ids clear the query, while an empty set yields just "id:".
     */
    static EventsSearchParameters createForPagination(EventsSearchParameters parameters, Set<String> eventIds, boolean queryContainsSecurityEventField) {

        EventsSearchParameters.Builder builder = parameters.toBuilder();
        if (queryContainsSecurityEventField) {
            if (eventIds != null) {
                final String eventIdFieldIs = "id:";
                final String onlyEventIDsQuery = eventIdFieldIs + String.join(" OR " + eventIdFieldIs, eventIds);
                builder.query(onlyEventIDsQuery);
            } else {
                builder.query("");
            }
        }
        return builder.build();
    }

    static EventsSearchParameters createForPaginationExcludingIds(EventsSearchParameters parameters, Set<String> excludedIds) {
        String query = parameters.query();
        // Example: query "source:x" with excluded {a, b} becomes "(source:x) AND NOT (id:a OR
        // id:b)". An empty query gives only the NOT clause, and the id order follows the set's
        // iteration order.
        if (!excludedIds.isEmpty()) {
            if (!query.isEmpty())
                query = "(" + query + ") AND ";
            query += "NOT (" + orIds(excludedIds) + ")";
        }
        return parameters.toBuilder().query(query).build();
    }


    /**
     * Example: {a, b} gives "id:a OR id:b", in the set's iteration order. An empty set would give
     * "id:", so both callers check for emptiness first.
     */
    private static String orIds(Set<String> ids) {
        final String eventIdFieldIs = "id:";
        return eventIdFieldIs + String.join(" OR " + eventIdFieldIs, ids);
    }

}
