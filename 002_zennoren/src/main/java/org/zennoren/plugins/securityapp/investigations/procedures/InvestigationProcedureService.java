/*
 * Builds the procedure views of an investigation. It loads the investigation, gathers its events
 * through the aggregator, and ties their event definitions to event procedures. listProcedures
 * merges metrics from each definition into one entry per readable procedure. listProcedureGroups
 * renders the procedure's title template against each matching event and keeps the distinct
 * results. getFormattedSteps renders one step per event and groups events that share a message and
 * rendered text. Each method builds its full result list in memory before filtering, sorting and
 * slicing out a 1-based page; the injected collaborators are the only state and are never
 * reassigned.
 */
package org.zennoren.plugins.securityapp.investigations.procedures;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.events.event.EventDto;
import org.zennoren.events.procedures.EventProcedureStep;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureFormattingService;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureService;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureResponse;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.procedures.rest.InvestigationProcedureEntry;
import org.zennoren.plugins.securityapp.investigations.procedures.rest.InvestigationProcedureMetrics;
import org.zennoren.plugins.securityapp.investigations.procedures.rest.ProcedureStepRow;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.base.AbstractInstant;

@Singleton
public class InvestigationProcedureService {

    private final InvestigationService investigationService;
    private final EventProcedureService eventProcedureService;
    private final EventProcedureFormattingService eventProcedureFormattingService;
    /**
     * Besides aggregating and fetching events per user, the aggregator's static
     * computeMetricsFromEvents is reused for per-group step metrics.
     */
    private final InvestigationProceduresAggregator aggregator;

    @Inject
    public InvestigationProcedureService(InvestigationService investigationService,
                                         EventProcedureService eventProcedureService,
                                         EventProcedureFormattingService eventProcedureFormattingService,
                                         InvestigationProceduresAggregator aggregator) {
        this.investigationService = investigationService;
        this.eventProcedureService = eventProcedureService;
        this.eventProcedureFormattingService = eventProcedureFormattingService;
        this.aggregator = aggregator;
    }

    /**
     * Returns one entry per procedure the user may read, carrying the metrics of every
     * investigation event definition linked to that procedure. The query is a case-insensitive
     * substring match on the procedure title, and sort must not be null because the comparator
     * switches on it.
     */
    public PaginatedResponse<InvestigationProcedureEntry> listProcedures(String investigationId,
                                                                         String query,
                                                                         int page,
                                                                         int perPage,
                                                                         SortOrder direction,
                                                                         String sort,
                                                                         SearchUser searchUser) {
        Investigation investigation = investigationService.getById(investigationId)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation."));

        // Each early exit returns an empty page that still echoes the requested page, perPage and
        // query.
        if (investigation.events() == null || investigation.events().isEmpty()) {
            return PaginatedResponse.create("procedures", PaginatedList.emptyList(page, perPage), query);
        }

        // The result is keyed by event definition id; those keys are the lookup set for procedures
        // below.
        Map<String, InvestigationProcedureMetrics> aggregatedMetrics = aggregator.aggregateProcedures(searchUser, investigation.events());
        if (aggregatedMetrics.isEmpty()) {
            return PaginatedResponse.create("procedures", PaginatedList.emptyList(page, perPage), query);
        }

        Map<String, EventProcedureResponse> proceduresByEventDefinition =
                eventProcedureService.getProceduresForEventDefinitions(aggregatedMetrics.keySet());

        if (proceduresByEventDefinition.isEmpty()) {
            return PaginatedResponse.create("procedures", PaginatedList.emptyList(page, perPage), query);
        }

        // Several event definitions can point at the same procedure, so entries are keyed by
        // procedure id and their metrics merged; for example, definitions A and B both linked to
        // procedure P give a single P entry. Insertion order is first-seen order, which is then
        // replaced by the sort.
        Map<String, ProcedureAccumulator> procedureAccumulator = new LinkedHashMap<>();

        aggregatedMetrics.forEach((eventDefinitionId, metrics) -> {
            EventProcedureResponse procedure = proceduresByEventDefinition.get(eventDefinitionId);
            if (procedure == null) {
                return;
            }
            // Checked per definition, so a procedure the user cannot read drops out with all its
            // metrics rather than showing partial data.
            if (!searchUser.isPermitted("event_procedures:read", procedure.id())) {
                return;
            }
            procedureAccumulator.computeIfAbsent(procedure.id(), id -> new ProcedureAccumulator(procedure))
                    .add(metrics);
        });

        // Locale.ROOT keeps lowercasing independent of the server's default locale, so matching is
        // the same on every host.
        String normalizedQuery = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<InvestigationProcedureEntry> entries = procedureAccumulator.values().stream()
                .map(ProcedureAccumulator::toEntry)
                .filter(entry -> normalizedQuery.isEmpty()
                        || entry.procedure().title().toLowerCase(Locale.ROOT).contains(normalizedQuery))
                .sorted(buildComparator(sort, direction))
                .toList();

        int total = entries.size();
        // Worked example: page 2, perPage 10, 15 entries gives fromIndex 10 and toIndex 15, so
        // five entries. Page 0 or below clamps to index 0, and page 3 gives fromIndex 20, which is
        // past the end, so the page is empty while total still reports 15.
        int fromIndex = Math.max(0, (page - 1) * perPage);
        int toIndex = Math.min(total, fromIndex + perPage);
        List<InvestigationProcedureEntry> paged = fromIndex >= total
                ? List.of()
                : entries.subList(fromIndex, toIndex);

        // The filtered count is passed both as an int and as a long total.
        var paginatedListItems = new PaginatedList<>(paged, total, page, perPage, (long) total);
        return PaginatedResponse.create("procedures", paginatedListItems, query);
    }

    /**
     * Returns the distinct titles produced by rendering the procedure's title template against
     * each investigation event of the procedure's linked event definitions. The order depends only
     * on direction.
     */
    public PaginatedResponse<String> listProcedureGroups(String investigationId,
                                                         String procedureId,
                                                         int page,
                                                         int perPage,
                                                         String query,
                                                         String sort,
                                                         SortOrder direction,
                                                         SearchUser searchUser) {
        Investigation investigation = investigationService.getById(investigationId)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation."));

        if (investigation.events() == null || investigation.events().isEmpty()) {
            return PaginatedResponse.create("procedures", PaginatedList.emptyList(page, perPage), query);
        }

        // The procedure is loaded by id alone; its link to this investigation comes only from the
        // event definitions it shares with the investigation's events.
        EventProcedureResponse procedure = eventProcedureService.getEnriched(procedureId)
                .orElseThrow(() -> new NotFoundException("Unable to find event procedure."));

        Set<String> eventDefinitionIds = procedure.entities().eventDefinitions().stream()
                .map(EventProcedureResponse.AssociatedEntities.Entity::id)
                .collect(Collectors.toSet());

        if (eventDefinitionIds.isEmpty()) {
            return PaginatedResponse.create("procedures", PaginatedList.emptyList(page, perPage), query);
        }

        // Supplies each event's definition title to the template model; events whose definition is
        // missing get an empty string.
        Map<String, String> eventDefTitleMap = buildEventDefTitleMap(procedure);

        // Narrows the investigation's events to those of the procedure's definitions, with the
        // search user passed along.
        List<EventDto> events = aggregator.fetchEvents(searchUser, investigation.events(), eventDefinitionIds);

        // A LinkedHashSet removes duplicate renderings, so two events that both render as the same
        // title produce one group.
        Set<String> renderedTitles = new LinkedHashSet<>();
        for (EventDto event : events) {
            Map<String, Object> modelMap = eventProcedureFormattingService.buildEventModelMap(event,
                    eventDefTitleMap.getOrDefault(event.eventDefinitionId(), ""));
            renderedTitles.add(eventProcedureFormattingService.renderTemplate(procedure.title(), modelMap));
        }

        // Filtering and ordering are both case-insensitive. DESCENDING reverses the order, and any
        // other direction, null included, sorts ascending.
        List<String> filtered = renderedTitles.stream()
                .filter(title -> query == null || query.isEmpty()
                        || title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                .sorted(direction == SortOrder.DESCENDING
                        ? String.CASE_INSENSITIVE_ORDER.reversed()
                        : String.CASE_INSENSITIVE_ORDER)
                .toList();

        int total = filtered.size();
        int fromIndex = Math.max(0, (page - 1) * perPage);
        int toIndex = Math.min(total, fromIndex + perPage);
        List<String> paged = fromIndex >= total ? List.of() : filtered.subList(fromIndex, toIndex);

        var paginatedList = new PaginatedList<>(paged, total, page, perPage, (long) total);
        return PaginatedResponse.create("procedures", paginatedList, query);
    }

    /**
     * Renders a single procedure step once per matching event and returns one row per distinct
     * combination of event message and rendered title and description, each with metrics over its
     * events. An unknown procedure or step id is reported as not found.
     */
    public PaginatedResponse<ProcedureStepRow> getFormattedSteps(String investigationId,
                                                                  String procedureId,
                                                                  String stepId,
                                                                  int page,
                                                                  int perPage,
                                                                  String query,
                                                                  String sort,
                                                                  SortOrder direction,
                                                                  SearchUser searchUser) {
        Investigation investigation = investigationService.getById(investigationId)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation."));

        EventProcedureResponse procedure = eventProcedureService.getEnriched(procedureId)
                .orElseThrow(() -> new NotFoundException("Unable to find event procedure."));

        // A procedure without steps is treated as having none, so any stepId then fails with not
        // found.
        List<EventProcedureStep> steps = procedure.steps() == null ? List.of() : procedure.steps();
        // Objects.equals tolerates a null step id or a null stepId without throwing.
        EventProcedureStep step = steps.stream()
                .filter(s -> Objects.equals(s.id(), stepId))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Unable to find procedure step."));

        Set<String> eventDefinitionIds = procedure.entities().eventDefinitions().stream()
                .map(EventProcedureResponse.AssociatedEntities.Entity::id)
                .collect(Collectors.toSet());

        if (eventDefinitionIds.isEmpty()) {
            return PaginatedResponse.create("steps", PaginatedList.emptyList(page, perPage), query);
        }

        Map<String, String> eventDefTitleMap = buildEventDefTitleMap(procedure);

        List<EventDto> events = aggregator.fetchEvents(searchUser, investigation.events(), eventDefinitionIds);
        if (events.isEmpty()) {
            return PaginatedResponse.create("steps", PaginatedList.emptyList(page, perPage), query);
        }

        // A local record gives value equality and hashing over the three strings, which is what
        // lets the map below merge events into groups.
        record StepGroupKey(String message, String renderedTitle, String renderedDescription) {
        }

        // Both maps share keys and first-seen order; groups holds the events and renderedSteps the
        // step copy shown for that group.
        Map<StepGroupKey, List<EventDto>> groups = new LinkedHashMap<>();
        Map<StepGroupKey, EventProcedureStep> renderedSteps = new LinkedHashMap<>();

        for (EventDto event : events) {
            Map<String, Object> modelMap = eventProcedureFormattingService.buildEventModelMap(event,
                    eventDefTitleMap.getOrDefault(event.eventDefinitionId(), ""));
            String renderedTitle = eventProcedureFormattingService.renderTemplate(step.title(), modelMap);
            String renderedDesc = eventProcedureFormattingService.renderTemplate(step.description(), modelMap);

            StepGroupKey key = new StepGroupKey(event.message(), renderedTitle, renderedDesc);
            // Events with the same message and the same rendered title and description land in the
            // same list.
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(event);
            // Only the first event of a group builds the rendered copy; later events in that group
            // would render identical text because it is part of the key.
            renderedSteps.putIfAbsent(key, step.toBuilder()
                    .title(renderedTitle)
                    .description(renderedDesc)
                    .build());
        }

        // One row per group, built in full before sorting and paging
        List<ProcedureStepRow> allRows = new ArrayList<>(groups.size());
        // Every group becomes exactly one row, so total counts groups, not events.
        for (var entry : groups.entrySet()) {
            StepGroupKey key = entry.getKey();
            List<EventDto> groupEvents = entry.getValue();
            allRows.add(new ProcedureStepRow(renderedSteps.get(key), computeMetrics(groupEvents)));
        }

        // List.sort is stable, so rows that tie on the sort key keep first-seen event order.
        allRows.sort(buildStepRowComparator(sort, direction));

        int total = allRows.size();
        int fromIndex = Math.max(0, (page - 1) * perPage);
        int toIndex = Math.min(total, fromIndex + perPage);
        List<ProcedureStepRow> paged = fromIndex >= total ? List.of() : allRows.subList(fromIndex, toIndex);

        var paginatedList = new PaginatedList<>(paged, total, page, perPage, (long) total);
        return PaginatedResponse.create("steps", paginatedList, query);
    }

    private static InvestigationProcedureMetrics computeMetrics(List<EventDto> events) {
        // Uses the same metric rules as the aggregator, so group rows and procedure entries are
        // computed alike.
        return InvestigationProceduresAggregator.computeMetricsFromEvents(events);
    }

    private static Map<String, String> buildEventDefTitleMap(EventProcedureResponse procedure) {
        // Maps event definition id to title. The merge function keeps the first title when an id
        // repeats, where toMap would otherwise throw on the duplicate key.
        return procedure.entities().eventDefinitions().stream()
                .collect(Collectors.toMap(
                        EventProcedureResponse.AssociatedEntities.Entity::id,
                        EventProcedureResponse.AssociatedEntities.Entity::title,
                        (a, b) -> a));
    }

    /**
     * An unrecognized sort key falls back to maximum risk. Null risk values and null latest
     * timestamps sort last when ascending; reversing for DESCENDING moves them first. Event count
     * compares as a primitive int.
     */
    private static Comparator<InvestigationProcedureEntry> buildComparator(String sort, SortOrder direction) {
        Comparator<InvestigationProcedureEntry> comparator = switch (sort) {
            case "risk_avg" -> Comparator.comparing(entry -> entry.aggregates().risk().average(), Comparator.nullsLast(Double::compareTo));
            case "risk_max" -> Comparator.comparing(entry -> entry.aggregates().risk().max(), Comparator.nullsLast(Double::compareTo));
            case "event_count" -> Comparator.comparingInt(entry -> entry.aggregates().eventCount());
            case "timestamp" -> Comparator.comparing(entry -> entry.aggregates().latestEventAt(), Comparator.nullsLast(AbstractInstant::compareTo));
            default -> Comparator.comparing(entry -> entry.aggregates().risk().max(), Comparator.nullsLast(Double::compareTo));
        };
        if (direction == SortOrder.DESCENDING) {
            comparator = comparator.reversed();
        }
        return comparator;
    }

    private static Comparator<ProcedureStepRow> buildStepRowComparator(String sort, SortOrder direction) {
        // Same keys and fallback as buildComparator, plus step_title, which compares rendered step
        // titles ignoring case with null titles last in ascending order.
        Comparator<ProcedureStepRow> comparator = switch (sort) {
            case "risk_avg" -> Comparator.comparing(r -> r.aggregates().risk().average(), Comparator.nullsLast(Double::compareTo));
            case "risk_max" -> Comparator.comparing(r -> r.aggregates().risk().max(), Comparator.nullsLast(Double::compareTo));
            case "event_count" -> Comparator.comparingInt(r -> r.aggregates().eventCount());
            case "step_title" -> Comparator.comparing(r -> r.step().title(), Comparator.nullsLast(String::compareToIgnoreCase));
            case "timestamp" -> Comparator.comparing(r -> r.aggregates().latestEventAt(), Comparator.nullsLast(AbstractInstant::compareTo));
            default -> Comparator.comparing(r -> r.aggregates().risk().max(), Comparator.nullsLast(Double::compareTo));
        };
        if (direction == SortOrder.DESCENDING) {
            comparator = comparator.reversed();
        }
        return comparator;
    }

    /**
     * Collects the running metrics for one procedure while the event definitions linked to it are
     * visited.
     */
    private static class ProcedureAccumulator {
        private final EventProcedureResponse procedure;
        /**
         * Starts from the empty metrics value, so a procedure with one definition ends up with
         * that definition's metrics merged into empty.
         */
        private InvestigationProcedureMetrics metrics = InvestigationProcedureMetrics.empty();

        private ProcedureAccumulator(EventProcedureResponse procedure) {
            this.procedure = procedure;
        }

        private void add(InvestigationProcedureMetrics metrics) {
            // merge returns a combined value that replaces the field, so each add folds one
            // definition's metrics into the running total.
            this.metrics = InvestigationProcedureMetrics.merge(this.metrics, metrics);
        }

        private InvestigationProcedureEntry toEntry() {
            // Called after all definitions are merged, so the entry carries the procedure's final
            // combined metrics.
            return new InvestigationProcedureEntry(procedure, metrics);
        }
    }
}
