// Stand-in for the host server's events search: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The filter query of an events search: its filter's conditions AND-ed, the values of one condition OR-ed. */
public class EventsFilterBuilder {
    private final EventsSearchParameters parameters;

    public EventsFilterBuilder(EventsSearchParameters parameters) {
        this.parameters = parameters;
    }

    public String build() {
        final EventsSearchFilter filter = parameters.filter();
        final List<String> clauses = new ArrayList<>();
        switch (filter.alerts()) {
            case EXCLUDE -> clauses.add("alert:false");
            case ONLY -> clauses.add("alert:true");
            case INCLUDE -> {
            }
        }
        anyOf("priority", filter.priority(), clauses);
        anyOf("event_definition_id", filter.eventDefinitions(), clauses);
        anyOf("id", filter.id(), clauses);
        filter.extraFilters().forEach((field, values) -> anyOf(field, values, clauses));
        return String.join(" AND ", clauses);
    }

    private static void anyOf(String field, Set<String> values, List<String> clauses) {
        if (values != null && !values.isEmpty()) {
            clauses.add("(" + values.stream().map(v -> field + ":" + MoreSearch.luceneEscape(v)).collect(Collectors.joining(" OR ")) + ")");
        }
    }
}
