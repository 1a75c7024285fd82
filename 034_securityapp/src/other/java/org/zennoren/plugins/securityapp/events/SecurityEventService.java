package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.events.metrics.CloseAction;
import org.zennoren.plugins.securityapp.events.metrics.OpenAction;
import org.zennoren.plugins.securityapp.events.metrics.SecurityEventMetricsService;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.CreateSecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventUpsert;
import org.zennoren.plugins.securityapp.events.rest.UpdateSecurityEventRequest;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.users.UserService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Combines indexed events with their stored SecurityEvent records. It handles status transitions,
 * their timestamps and the open, close and first-response metrics.
 */
public class SecurityEventService {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityEventService.class);
    private final DBSecurityEventService dbEventService;
    private final SecurityEventMetricsService metricsService;
    private final EventsSearchService eventsSearchService;
    private final UserService userService;
    private final TeamsService teamsService;

    @Inject
    public SecurityEventService(DBSecurityEventService dbEventService,
                                SecurityEventMetricsService metricsService,
                                EventsSearchService eventsSearchService, UserService userService, TeamsService teamsService) {
        this.dbEventService = dbEventService;
        this.metricsService = metricsService;
        this.eventsSearchService = eventsSearchService;
        this.userService = userService;
        this.teamsService = teamsService;
    }

    /**
     * Retrieves a {@link SecurityEvent} or fallback to basic information provided by Graylog with an indexed {@link EventDto}
     * @param eventId the indexed {@link EventDto} identifier
     * @param subject the current requesting {@link Subject}
     * @return the {@link SecurityEvent} or fallback to basic information provided by Graylog with an indexed {@link EventDto}
     */
    public SecurityEvent getSecurityEvent(String eventId, Subject subject) {
        Optional<SecurityEvent> optionalSecurityEvent = dbEventService.getByEventId(eventId);
        // Throws IllegalArgumentException when the event is neither stored nor found by the events
        // search.
        return optionalSecurityEvent
                .orElseGet(() -> eventsSearchService.search(EventsSearchParametersFactory.createForEvent(eventId), subject)
                        .events().stream()
                        .map(EventsSearchResult.Event::event)
                        .findFirst()
                        .map(SecurityEvent::create)
                        .orElseThrow(() -> new IllegalArgumentException(f("Unable to find security event with eventId '%s'.", eventId))));
    }

    /**
     * Retrieves a paginated list of {@link SecurityEvent} matching search string
     * @param parameters the paginated search query parameters
     * @param mongoFilters the search query which is also applied on {@link  SecurityEvent} fields
     * @param timeZone time zone in which field is stored
     * @param subject the current requesting subject
     * @return the paginated list of {@link SecurityEvent} matching the search string
     */
    public PaginatedResponse<SecurityEvent> findPaginated(EventsSearchParameters parameters, String mongoFilters, String timeZone, Subject subject) {
        // Stays null when no Mongo filter is given, meaning the events search is not restricted to
        // prefiltered IDs.
        Set<String> eventIds = null;
        final boolean mongoFiltersSupplied = StringUtils.isNotBlank(mongoFilters);
        if (mongoFiltersSupplied) {
            LOG.debug("Security Event search field provided. Applying prefilter...");
            // The Mongo prefilter is resolved against a relative timerange in the given time zone;
            // other timerange types are rejected.
            if (!parameters.timerange().type().equals("relative")) {
                throw new IllegalArgumentException("Only the [relative] timerange is supported.");
            }
            eventIds = dbEventService.getFilteredEventIdList(mongoFilters, parameters.timerange(), DateTimeZone.forID(timeZone));
            // When the prefilter matches nothing, the empty page is returned without running an
            // events search.
            if (eventIds.isEmpty()) {
                return emptyResponse();
            }
        }

        final var searchParams = EventsSearchParametersFactory.createForPagination(parameters, eventIds,
                mongoFiltersSupplied);

        final EventsSearchResult result = eventsSearchService.search(searchParams, subject);

        // Tries to find a SecurityEvent in the DB from the events search results (query is limited to the ids returned in page)
        final List<EventDto> indexedEvents = result.events().stream()
                .map(EventsSearchResult.Event::event)
                .toList();
        final Set<String> indexedEventIds = indexedEvents.stream().map(EventDto::id).collect(Collectors.toSet());
        // Only the IDs on the current page are looked up. A stored record takes precedence over a
        // default built from the indexed event, and the search order is kept.
        final Map<String, SecurityEvent> securityEvents = dbEventService.findByEventIds(indexedEventIds);
        // If a SecurityEvent was found return it, otherwise create a default SecurityEvent with basic details of the indexed EventDto.
        final List<SecurityEvent> combinedEvents = indexedEvents.stream()
                .map(dto -> Optional.ofNullable(securityEvents.get(dto.id())).orElse(SecurityEvent.create(dto)))
                .collect(Collectors.toList());

        // The element count is the page size, while the total comes from the events search, so
        // paging reflects all matches.
        final var paginatedList = new PaginatedList<>(combinedEvents, Math.toIntExact(combinedEvents.size()), parameters.page(), parameters.perPage(), result.totalEvents());
        return PaginatedResponse.create("security_events", paginatedList);
    }

    /**
     * Creates a new {@link SecurityEvent}
     * @param request the request with the details of the {@link SecurityEvent} to be created
     * @param subject the subject requesting the event
     * @return Returns the created security event
     */
    public SecurityEvent createSecurityEvent(CreateSecurityEventRequest request, Subject subject) {
        return create(request, request.eventId(), subject);
    }

    private SecurityEvent create(SecurityEventRequest request, String eventId, Subject subject) {
        final SecurityEvent.Builder builder = SecurityEvent.builder();
        // The event must exist in the index; otherwise IllegalArgumentException is thrown before
        // anything is saved.
        final var event = eventsSearchService.search(EventsSearchParametersFactory.createForEvent(eventId), subject).events().stream()
                .map(EventsSearchResult.Event::event)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(f("Unable to find event with ID '%s'.", eventId)));
        builder.eventId(eventId)
                .event(event)
                .status(request.status())
                .notes(request.notes())
                .owner(request.owner());
        setInitialDateFields(builder, request);
        final var createdEvent = dbEventService.save(builder.build());
        // The open metric is measured from the indexed event's timestamp.
        metricsService.recordMetric(createdEvent, Set.of(new OpenAction(createdEvent, event.eventTimestamp())));
        return createdEvent;
    }

    /**
     * Creates or update a new {@link SecurityEvent}
     * @param eventId the indexed {@link EventDto} identifier
     * @param request the request with the details of the {@link SecurityEvent} to be updated or created
     * @param subject the subject requesting the update
     * @return Returns the upsert results with the {@link SecurityEvent} and an {@code upserted} boolean set to true if this is a newly created {@link SecurityEvent}
     */
    public SecurityEventUpsert upsertSecurityEvent(String eventId, UpdateSecurityEventRequest request, Subject subject) {
        // This may already persist a new record. Validation runs against that record, so a
        // just-created event is checked like any stored one.
        final SecurityEventUpsert upsert = getOrCreate(eventId, request, subject);
        final SecurityEvent existingEvent = upsert.securityEvent();
        validateRequest(request, existingEvent);
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        SecurityEvent updatedEvent = existingEvent;
        // Timestamps are derived before the status is overwritten, because setStatusChangeTime
        // compares the old status with the requested one.
        if (updatedEvent.status() != request.status()) {//Status set for update
            updatedEvent = setStatusChangeTime(request, existingEvent, now);
        }
        updatedEvent = updatedEvent.toBuilder().status(request.status()).owner(request.owner()).notes(request.notes()).build();

        if (!Objects.equals(existingEvent.status(), request.status())) {//Status changed -> record ttfr metric to metrics database
            metricsService.recordTimeFirstResponse(existingEvent);
        }

        updatedEvent = dbEventService.saveWithUpdatedAt(updatedEvent, now);

        boolean isNew = upsert.upserted();
        // Closing metrics are recorded only on a new event or a real status change. Saving an
        // already closed event again adds no second close action.
        boolean isNewOrStatusChanged = !Objects.equals(existingEvent.status(), updatedEvent.status()) || isNew;
        if (isNewOrStatusChanged && List.of(SecurityEvent.Status.CLOSED, SecurityEvent.Status.FALSE_POSITIVE).contains(updatedEvent.status())) {// Status changed to close or false positive -> record ttc metric to metrics database
            metricsService.recordMetric(updatedEvent, Set.of(new CloseAction(updatedEvent)));
        }
        // The flag is true only when getOrCreate created the record during this call.
        return new SecurityEventUpsert(updatedEvent, upsert.upserted());
    }

    /**
     * Gets an existing {@link SecurityEvent} or create a default one
     * @param eventId the indexed {@link EventDto} identifier
     * @param subject the current requesting {@link Subject}
     * @return the existing {@link SecurityEvent} or a newly created default one populated with {@link EventDto} fields retrieved by the eventId
     */
    public SecurityEventUpsert getOrCreateDefault(String eventId, Subject subject) {
        return getOrCreate(eventId, UpdateSecurityEventRequest.builder().build(), subject);
    }


    public SecurityEventUpsert getOrCreate(String eventId, UpdateSecurityEventRequest request, Subject subject) {
        Optional<SecurityEvent> optionalSecurityEvent = dbEventService.getByEventId(eventId);
        return optionalSecurityEvent.map(securityEvent -> new SecurityEventUpsert(securityEvent, false))
                .orElseGet(() -> new SecurityEventUpsert(create(request, eventId, subject), true));
    }

    private void validateRequest(UpdateSecurityEventRequest request, SecurityEvent event) {
        // Once an event has left NEW, it cannot be set back to NEW or to a null status.
        if (event.status() != null) {//Existing Event
            if (!event.status().equals(SecurityEvent.Status.NEW) && (request.status() == null || request.status().equals(SecurityEvent.Status.NEW))) {
                throw new IllegalArgumentException(f("Cannot reset a '%s' event status to '%s'", event.status(), request.status()));
            }
        }

        // The owner ID must match either a user or a team.
        if (request.owner() != null && userService.loadById(request.owner()) == null && teamsService.get(request.owner()).isEmpty()) {
            throw new IllegalArgumentException(f("Cannot find user/team with ID '%s' to set as owner", request.owner()));
        }
    }

    /**
     * Transitions: NEW or none to INVESTIGATING sets openedAt, and to CLOSED or FALSE_POSITIVE
     * sets closedAt. INVESTIGATING to CLOSED or FALSE_POSITIVE sets closedAt. CLOSED or
     * FALSE_POSITIVE back to INVESTIGATING clears closedAt and keeps openedAt. Other moves leave
     * the timestamps unchanged.
     */
    private SecurityEvent setStatusChangeTime(UpdateSecurityEventRequest request, SecurityEvent event, DateTime now) {
        if (request.status() == null) {
            return event;//Status would not be changed -> return same Event
        }

        final SecurityEvent.Builder builder = event.toBuilder();
        if (event.status() == null || event.status().equals(SecurityEvent.Status.NEW)) {
            if (request.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                builder.openedAt(now);
            } else if (!request.status().equals(SecurityEvent.Status.NEW)) {
                builder.closedAt(now);
            }
        } else if (event.status().equals((SecurityEvent.Status.INVESTIGATING))) {
            if (request.status().equals(SecurityEvent.Status.CLOSED) || request.status().equals(SecurityEvent.Status.FALSE_POSITIVE)) {
                builder.closedAt(now);
            }
        } else if (event.status().equals((SecurityEvent.Status.CLOSED)) || event.status().equals((SecurityEvent.Status.FALSE_POSITIVE))) {
            if (request.status().equals(SecurityEvent.Status.INVESTIGATING)) {//re-open
                builder.closedAt(null);
            }
        }

        return builder.build();
    }

    private void setInitialDateFields(SecurityEvent.Builder builder, SecurityEventRequest request) {
        final var now = DateTime.now(DateTimeZone.UTC);
        builder.updatedAt(now);
        // NEW counts as opened at creation, and a record created already closed gets its closedAt
        // immediately.
        switch (request.status()) {
            case NEW:
            case INVESTIGATING:
                builder.openedAt(now);
                break;
            case FALSE_POSITIVE:
            case CLOSED:
                builder.closedAt(now);
                break;
        }
    }

    private static PaginatedResponse<SecurityEvent> emptyResponse() {
        List<SecurityEvent> empty = Collections.emptyList();
        // Page, page size and total are all zero, matching a search with no hits.
        return PaginatedResponse.create("security_events", new PaginatedList<>(empty, 0, 0, 0, 0L));
    }
}
