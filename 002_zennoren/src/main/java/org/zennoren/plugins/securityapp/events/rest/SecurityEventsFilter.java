/*
 * Immutable filter part of a security event search request, read from JSON through its AutoValue
 * builder. The builder's create() gives every set an empty default, so a request may leave any of
 * them out. Only the alerts choice and the risk score range are Optional. Alerts maps to the
 * events search's own enum by constant name.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The filters of the security event search. Every set is empty unless given, and empty means no filter.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = SecurityEventsFilter.Builder.class)
public abstract class SecurityEventsFilter {
    /** Whether alerts are kept with, dropped from or alone in the result: the events search's own choice. */
    public enum Alerts {
        @JsonProperty("include")
        INCLUDE,
        @JsonProperty("exclude")
        EXCLUDE,
        @JsonProperty("only")
        ONLY;

        /**
         * Works by name: each constant here needs a constant of the same name in
         * EventsSearchFilter.Alerts, or valueOf throws IllegalArgumentException.
         */
        public EventsSearchFilter.Alerts toAlerts() {
            return EventsSearchFilter.Alerts.valueOf(name());
        }
    }

    @JsonProperty("alerts")
    public abstract Optional<SecurityEventsFilter.Alerts> alerts();

    @JsonProperty("event_definitions")
    public abstract Set<String> eventDefinitions();

    @JsonProperty("event_definition_types")
    public abstract Set<String> eventDefinitionTypes();

    @JsonProperty("priority")
    public abstract Set<String> priority();

    /**
     * Statuses are SecurityEvent.Status enum values, while every other set holds plain strings.
     */
    @JsonProperty("status")
    public abstract Set<SecurityEvent.Status> status();

    @JsonProperty("owner")
    public abstract Set<String> owner();

    @JsonProperty("mitre_categories")
    public abstract Set<String> mitreCategories();

    @JsonProperty("associated_assets")
    public abstract Set<String> associatedAssets();

    /**
     * A list of doubles with no check here on its size or order; an absent range is an empty
     * Optional.
     */
    @JsonProperty("risk_score_range")
    public abstract Optional<List<Double>> riskScoreRange();

    @JsonProperty("associated_investigations")
    public abstract Set<String> associatedInvestigations();

    @JsonProperty("event_ids")
    public abstract Set<String> eventIds();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Each set gets an empty default here, so build() never fails on a set that was left
            // out, and callers can read any set without a null check. A set given in the JSON
            // replaces its default.
            return new AutoValue_SecurityEventsFilter.Builder()
                    .eventDefinitions(Set.of())
                    .eventDefinitionTypes(Set.of())
                    .priority(Set.of())
                    .status(Set.of())
                    .owner(Set.of())
                    .mitreCategories(Set.of())
                    .associatedAssets(Set.of())
                    .associatedInvestigations(Set.of())
                    .eventIds(Set.of());
        }

        @JsonProperty("alerts")
        public abstract Builder alerts(SecurityEventsFilter.Alerts alerts);

        @JsonProperty("event_definitions")
        public abstract Builder eventDefinitions(Set<String> eventDefinitions);

        @JsonProperty("event_definition_types")
        public abstract Builder eventDefinitionTypes(Set<String> eventDefinitionTypes);

        @JsonProperty("priority")
        public abstract Builder priority(Set<String> priority);

        @JsonProperty("status")
        public abstract Builder status(Set<SecurityEvent.Status> status);

        @JsonProperty("owner")
        public abstract Builder owner(Set<String> owner);

        @JsonProperty("mitre_categories")
        public abstract Builder mitreCategories(Set<String> mitreCategories);

        @JsonProperty("associated_assets")
        public abstract Builder associatedAssets(Set<String> associatedAssets);

        /**
         * This Optional property takes a plain list; if this is never called, riskScoreRange stays
         * empty.
         */
        @JsonProperty("risk_score_range")
        public abstract Builder riskScoreRange(List<Double> riskScoreRange);

        @JsonProperty("associated_investigations")
        public abstract Builder associatedInvestigations(Set<String> associatedInvestigations);

        @JsonProperty("event_ids")
        public abstract Builder eventIds(Set<String> eventIds);

        public abstract SecurityEventsFilter build();
    }
}
