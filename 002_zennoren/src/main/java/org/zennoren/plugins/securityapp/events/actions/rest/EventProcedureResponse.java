/*
 * Shapes the JSON returned for an enriched event procedure. It copies the procedure's own fields
 * and attaches id/title summaries of related event definitions, Sigma rules and anomaly detectors,
 * together with their total count. The description is passed through an HTML sanitizing converter
 * when serialized, while the record itself holds the raw value.
 */
package org.zennoren.plugins.securityapp.events.actions.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Set;

import org.zennoren.events.procedures.EventProcedure;
import org.zennoren.events.procedures.EventProcedureStep;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.graylog2.security.html.HTMLSanitizerConverter;

/**
 * Component names map to snake_case or underscore-prefixed JSON keys; the scope is exposed as
 * "_scope".
 */
public record EventProcedureResponse(@JsonProperty("id") String id,
                                     @JsonProperty("_scope") String scope,
                                     @JsonProperty("title") String title,
                                     @JsonProperty("description") @JsonSerialize(converter = HTMLSanitizerConverter.class) String description,
                                     @JsonProperty("steps") List<EventProcedureStep> steps,
                                     @JsonProperty(FIELD_ASSOCIATED_ENTITIES) AssociatedEntities entities) {

    /**
     * Declared as a constant so the annotation on the entities component and any other code refer
     * to the same key.
     */
    public static final String FIELD_ASSOCIATED_ENTITIES = "associated_entities";

    /**
     * Create an event procedure response
     *
     * @param eventProcedure   The corresponding event procedure
     * @param eventDefinitions A set of the associated event definitions
     * @param sigmaRules A set of the associated Sigma rules
     * @param anomalyDetectors A set of the associated anomaly detectors
     * @return an enriched event procedure
     */
    public static EventProcedureResponse fromEventProcedure(EventProcedure eventProcedure, Set<EventDefinitionDto> eventDefinitions, Set<SigmaRuleDto> sigmaRules, Set<DetectorConfig> anomalyDetectors) {
        // Each related set is reduced to id/title pairs. List order follows the iteration order of
        // the incoming set.
        List<AssociatedEntities.Entity> eventDefinitionEntities = eventDefinitions.stream()
                .map(ed -> new AssociatedEntities.Entity(ed.id(), ed.title())).toList();
        List<AssociatedEntities.Entity> sigmaRuleEntities = sigmaRules.stream()
                .map(sr -> new AssociatedEntities.Entity(sr.id(), sr.title())).toList();
        List<AssociatedEntities.Entity> anomalyDetectorEntities = anomalyDetectors.stream()
                .map(ad -> new AssociatedEntities.Entity(ad.id(), ad.title())).toList();
        // The count is the sum of the three set sizes. For example, 2 definitions, 1 rule and 0
        // detectors give 3, which matches the combined list lengths because each element maps to
        // exactly one entity.
        int entityCount = eventDefinitions.size() + sigmaRules.size() + anomalyDetectors.size();
        return new EventProcedureResponse(eventProcedure.id(), eventProcedure.scope(), eventProcedure.title(),
                eventProcedure.description(), eventProcedure.steps(),
                new AssociatedEntities(entityCount, eventDefinitionEntities, sigmaRuleEntities, anomalyDetectorEntities));
    }

    /** Schema representation of the associated entities (event definitions, Sigma rules and anomaly detectors). */
    public record AssociatedEntities(@JsonProperty(FIELD_ENTITY_COUNT) int entityCount,
                                     @JsonProperty(FIELD_EVENT_DEFINITIONS) List<Entity> eventDefinitions,
                                     @JsonProperty(FIELD_SIGMA_RULES) List<Entity> sigmaRules,
                                     @JsonProperty(FIELD_ANOMALY_DETECTORS) List<Entity> anomalyDetectors) {
        /**
         * Key names used in the annotations above, kept as constants so serialized keys and
         * references stay in step.
         */
        public static final String FIELD_ENTITY_COUNT = "entity_count";
        public static final String FIELD_EVENT_DEFINITIONS = "event_definitions";
        public static final String FIELD_SIGMA_RULES = "sigma_rules";
        public static final String FIELD_ANOMALY_DETECTORS = "anomaly_detectors";

        /**
         * Holds only the id and title of a related item, which is all the response carries about
         * it.
         */
        public record Entity(@JsonProperty(FIELD_ID) String id,
                             @JsonProperty(FIELD_TITLE) String title) {
            public static final String FIELD_ID = "id";
            public static final String FIELD_TITLE = "title";
        }
    }

}
