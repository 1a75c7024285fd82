// Stand-in for the host server's events search: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.search;

import java.util.Map;
import java.util.Set;

/** Restricts an events search: alerts, priorities, event definitions, event ids and other fields' values. */
public record EventsSearchFilter(Alerts alerts, Set<String> priority, Set<String> eventDefinitions, Set<String> id,
                                 Map<String, Set<String>> extraFilters) {
    public enum Alerts {
        INCLUDE, EXCLUDE, ONLY
    }

    public static EventsSearchFilter empty() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Alerts alerts = Alerts.INCLUDE;
        private Set<String> priority = Set.of();
        private Set<String> eventDefinitions = Set.of();
        private Set<String> id = Set.of();
        private Map<String, Set<String>> extraFilters = Map.of();

        public Builder alerts(Alerts alerts) {
            this.alerts = alerts;
            return this;
        }

        public Builder priority(Set<String> priority) {
            this.priority = priority;
            return this;
        }

        public Builder eventDefinitions(Set<String> eventDefinitions) {
            this.eventDefinitions = eventDefinitions;
            return this;
        }

        public Builder id(Set<String> id) {
            this.id = id;
            return this;
        }

        public Builder extraFilters(Map<String, Set<String>> extraFilters) {
            this.extraFilters = extraFilters;
            return this;
        }

        public EventsSearchFilter build() {
            return new EventsSearchFilter(alerts, priority, eventDefinitions, id, extraFilters);
        }
    }
}
