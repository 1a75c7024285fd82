/*
 * Keeps event procedures in the procedure store and turns them into responses that list every
 * event definition, Sigma rule and anomaly detector referring to each one. Paging, single lookups,
 * per-event templating, step searches and definition lookups all go through
 * getEnrichedResponseList. It runs one query per linked collection for the whole batch, not one
 * per procedure. Create and delete also register and unregister the procedure with the entity
 * registrar, so tracking stays in step with storage.
 */
package org.zennoren.plugins.securityapp.events.actions;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.apache.shiro.subject.Subject;
import org.bson.types.ObjectId;
import org.zennoren.events.procedures.EventProcedure;
import org.zennoren.events.procedures.EventProcedureProvider;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.actions.model.DBEventProcedureService;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureResponse;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.graylog2.database.MongoEntity;
import org.zennoren.security.entities.EntityRegistrar;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;

public class EventProcedureService implements EventProcedureProvider {

    private final DBEventProcedureService dbProcedureService;
    private final DBEventDefinitionService dbEventDefinitionService;
    private final DBSigmaRuleService dbSigmaRuleService;
    private final DetectorConfigService detectorService;
    private final EntityRegistrar entityRegistrar;
    private final EventProcedureFormattingService formattingService;
    private final SecurityEventService securityEventService;

    @Inject
    public EventProcedureService(DBEventProcedureService dbProcedureService,
                                 DBEventDefinitionService dbEventDefinitionService,
                                 DBSigmaRuleService dbSigmaRuleService,
                                 DetectorConfigService detectorService,
                                 EntityRegistrar entityRegistrar,
                                 EventProcedureFormattingService formattingService,
                                 SecurityEventService securityEventService) {
        this.dbProcedureService = dbProcedureService;
        this.dbEventDefinitionService = dbEventDefinitionService;
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.detectorService = detectorService;
        this.entityRegistrar = entityRegistrar;
        this.formattingService = formattingService;
        this.securityEventService = securityEventService;
    }

    /**
     * Runs the stored search with the given sort field and in-memory filter, then replaces the
     * page items with enriched responses. The total and grand total are kept from the stored page,
     * and a missing grand total becomes 0.
     */
    public PaginatedResponse<EventProcedureResponse> findPaginated(String query,
                                                                   int page,
                                                                   int perPage,
                                                                   SortOrder order,
                                                                   String sort,
                                                                   Predicate<EventProcedure> filter) {
        final var paginatedList = dbProcedureService.findPaginated(query, page, perPage, order.toBsonSort(sort), filter);
        final List<EventProcedureResponse> listItems = getEnrichedResponseList(paginatedList.delegate());

        final var paginatedListItems = new PaginatedList<>(
                listItems,
                paginatedList.pagination().total(),
                page,
                perPage,
                paginatedList.grandTotal().orElse(0L)
        );
        return PaginatedResponse.create("event_procedures", paginatedListItems);
    }

    public Optional<EventProcedure> get(String id) {
        return this.dbProcedureService.get(id);
    }

    /**
     * Reuses the batch enrichment with a one-element list. The result is empty when no procedure
     * has the id.
     */
    public Optional<EventProcedureResponse> getEnriched(String id) {
        return this.get(id).flatMap(p -> getEnrichedResponseList(List.of(p)).stream().findAny());
    }

    public EventProcedure create(EventProcedure procedure, User user) {
        // Registration needs the id assigned by the store, so the create call must come first. The
        // given user is passed to the registrar with that id.
        final EventProcedure created = this.dbProcedureService.create(procedure);
        entityRegistrar.registerNewEntity(created.id(), user, EventProcedureGRNTypes.EVENT_PROCEDURE);
        return created;
    }

    /** The procedure with its texts and steps templated against the event. */
    public Optional<EventProcedureResponse> getForEvent(String id, String eventId, Subject subject) {
        // The security event is fetched only when the procedure exists. Decoration happens before
        // enrichment, so the response carries the templated texts and steps.
        return this.get(id)
                .map(p -> formattingService.decorateForEvent(p, securityEventService.getSecurityEvent(eventId, subject).event()))
                .flatMap(p -> getEnrichedResponseList(List.of(p)).stream().findAny());
    }

    public List<EventProcedureResponse> getProceduresWithStep(String stepId) {
        return getEnrichedResponseList(this.dbProcedureService.findWithStep(stepId));
    }

    /** Event definition id to its procedure, for the given event definitions that have one. */
    public Map<String, EventProcedureResponse> getProceduresForEventDefinitions(Set<String> eventDefinitionIds) {
        // Only ids that are valid ObjectId hex strings are queried, and the rest are dropped. If
        // no id is valid, the $in list is empty, nothing matches, and an empty map is returned.
        final Map<String, String> procedureIdByDefinition = new HashMap<>();
        try (Stream<EventDefinitionDto> stream = this.dbEventDefinitionService.streamByQuery(
                Filters.in("_id", eventDefinitionIds.stream().filter(ObjectId::isValid).map(ObjectId::new).toList()))) {
            // Definitions without a procedure are skipped. Each remaining definition id maps to
            // exactly one procedure id.
            stream.filter(ed -> ed.eventProcedureId() != null).forEach(ed -> procedureIdByDefinition.put(ed.id(), ed.eventProcedureId()));
        }
        final Map<String, EventProcedureResponse> responses = new HashMap<>();
        // Each procedure is enriched on its own, so three matched definitions cost three
        // enrichment rounds. A definition whose procedure id finds nothing is left out of the
        // result.
        procedureIdByDefinition.forEach((definitionId, procedureId) ->
                getEnriched(procedureId).ifPresent(response -> responses.put(definitionId, response)));
        return responses;
    }

    public EventProcedure update(EventProcedure procedure) {
        return this.dbProcedureService.update(procedure);
    }

    public void delete(String id) {
        // The store delete runs first. If it throws, the registration is left in place.
        this.dbProcedureService.delete(id);
        entityRegistrar.unregisterEntity(id, EventProcedureGRNTypes.EVENT_PROCEDURE);
    }

    /**
     * Collects the distinct procedure ids, loads the three kinds of linked entities grouped by
     * procedure id, and builds one response per input procedure in input order. A procedure that
     * nothing links to gets empty sets. Example: for procedures A and B with two definitions
     * pointing at A, A gets both definitions and B gets an empty definition set.
     */
    public List<EventProcedureResponse> getEnrichedResponseList(List<EventProcedure> eventProcedures) {
        final Set<String> procedureIds = eventProcedures.stream()
                                                        .map(MongoEntity::id)
                                                        .collect(Collectors.toSet());
        final Map<String, Set<EventDefinitionDto>> eventDefinitions = getEventDefinitions(procedureIds);
        final Map<String, Set<SigmaRuleDto>> sigmaRules = getSigmaRules(procedureIds);
        final Map<String, Set<DetectorConfig>> anomalyDetectors = getAnomalyDetectors(procedureIds);
        return eventProcedures.stream()
                              .map(p -> EventProcedureResponse.fromEventProcedure(
                                      p,
                                      eventDefinitions.getOrDefault(p.id(), Set.of()),
                                      sigmaRules.getOrDefault(p.id(), Set.of()),
                                      anomalyDetectors.getOrDefault(p.id(), Set.of())))
                              .toList();
    }

    private Map<String, Set<EventDefinitionDto>> getEventDefinitions(Set<String> procedureIds) {
        // The procedure ids are matched here as plain strings on the event_procedure field.
        final Bson query = Filters.in("event_procedure", procedureIds);
        try (Stream<EventDefinitionDto> stream = this.dbEventDefinitionService.streamByQuery(query)) {
            return stream
                    .filter(ed -> ed.eventProcedureId() != null)
                    .map(ed -> Map.entry(ed.eventProcedureId(), ed))
                    .collect(Collectors.groupingBy(
                            Map.Entry::getKey,
                            Collectors.mapping(Map.Entry::getValue, Collectors.toSet())
                    ));
        }
    }

    private Map<String, Set<SigmaRuleDto>> getSigmaRules(Set<String> procedureIds) {
        // Sigma rules are queried with ObjectId values, so each id is converted first. The
        // ObjectId constructor throws IllegalArgumentException for a string that is not a valid
        // hex id.
        final Bson query = Filters.in("event_procedure_id", procedureIds.stream().map(ObjectId::new).toList());
        try (Stream<SigmaRuleDto> stream = this.dbSigmaRuleService.stream(query)) {
            return stream
                    .filter(sr -> sr.eventProcedureId() != null)
                    .map(sr -> Map.entry(sr.eventProcedureId(), sr))
                    .collect(Collectors.groupingBy(
                            Map.Entry::getKey,
                            Collectors.mapping(Map.Entry::getValue, Collectors.toSet())
                    ));
        }
    }

    private Map<String, Set<DetectorConfig>> getAnomalyDetectors(Set<String> procedureIds) {
        // Detector configs are matched on the raw id strings, unlike the Sigma rule query above.
        final Bson query = Filters.in("event_procedure_id", procedureIds);
        try (Stream<DetectorConfig> stream = this.detectorService.streamByQuery(query)) {
            return stream
                    .filter(ad -> ad.eventProcedureId() != null)
                    .map(ad -> Map.entry(ad.eventProcedureId(), ad))
                    .collect(Collectors.groupingBy(
                            Map.Entry::getKey,
                            Collectors.mapping(Map.Entry::getValue, Collectors.toSet())
                    ));
        }
    }
}
