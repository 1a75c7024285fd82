/*
 * Manages security event records, which are stored in the database alongside events that live in
 * the events search index. Reads prefer the stored record and fall back to the indexed event, and
 * paginated listings merge one index page with the stored records for that page. Writes go through
 * getOrCreate, which creates and saves a record when none exists. upsertSecurityEvent then
 * validates the request, stamps status-change times, saves, records metrics and finally passes old
 * and new versions to the close handler, in that order. Timestamps are taken in UTC.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.events.metrics.OpenAction;
import org.zennoren.plugins.securityapp.events.metrics.SecurityEventMetricsService;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.CreateSecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventUpsert;
import org.zennoren.plugins.securityapp.events.rest.UpdateSecurityEventRequest;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.users.UserService;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityEventService {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityEventService.class);

    private final DBSecurityEventService dbEventService;
    private final SecurityEventMetricsService metricsService;
    private final EventsSearchService eventsSearchService;
    private final UserService userService;
    private final TeamsService teamsService;
    private final InvestigationService investigationService;
    private final SecurityEventCloseHandler closeHandler;

    @Inject
    public SecurityEventService(DBSecurityEventService dbEventService, SecurityEventMetricsService metricsService, EventsSearchService eventsSearchService, UserService userService, TeamsService teamsService, InvestigationService investigationService, SecurityEventCloseHandler closeHandler) {
        this.dbEventService = dbEventService;
        this.metricsService = metricsService;
        this.eventsSearchService = eventsSearchService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.investigationService = investigationService;
        this.closeHandler = closeHandler;
    }

    /**
     * Returns the stored record when one exists; otherwise it wraps the first indexed event with
     * that id without saving it, and throws IllegalArgumentException when neither source has it.
     */
    public SecurityEvent getSecurityEvent(String eventId, Subject subject) {
        Optional<SecurityEvent> optionalSecurityEvent = dbEventService.getByEventId(eventId);
        return optionalSecurityEvent.orElseGet(() -> eventsSearchService.search(EventsSearchParametersFactory.createForEvent(eventId), subject)
                .events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .findFirst()
                .map(SecurityEvent::create)
                .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("Unable to find security event with eventId '%s'.", eventId))));
    }

    public SecurityEventResponse getSecurityEventResponse(String eventId, Subject subject) {
        SecurityEvent event = getSecurityEvent(eventId, subject);
        Set<InvestigationListItem> associatedInvestigations = investigationService.getInvestigationsForEvent(eventId);
        return SecurityEventResponse.create(event, associatedInvestigations);
    }

    /**
     * With non-blank mongoFilters the stored records act as a prefilter. Only a relative time
     * range is accepted, and when no stored ids match, an empty page is returned without searching
     * the index. Without filters eventIds stays null.
     */
    public PaginatedResponse<SecurityEvent> findPaginated(EventsSearchParameters parameters, String mongoFilters, String timeZone, Subject subject) {
        Set<String> eventIds = null;
        boolean mongoFiltersSupplied = org.apache.commons.lang3.StringUtils.isNotBlank(mongoFilters);
        if (mongoFiltersSupplied) {
            LOG.debug("Security Event search field provided. Applying prefilter...");
            if (!parameters.timerange().type().equals("relative")) {
                throw new IllegalArgumentException("Only the [relative] timerange is supported.");
            }
            eventIds = dbEventService.getFilteredEventIdList(mongoFilters, parameters.timerange(), DateTimeZone.forID(timeZone));

            if (eventIds.isEmpty()) {
                return emptyResponse();
            }
        }

        EventsSearchParameters searchParams = EventsSearchParametersFactory.createForPagination(parameters, eventIds, mongoFiltersSupplied);
        EventsSearchResult result = eventsSearchService.search(searchParams, subject);

        List<EventDto> indexedEvents = result.events().stream().map(EventsSearchResult.Event::event).toList();
        Set<String> indexedEventIds = indexedEvents.stream().map(EventDto::id).collect(Collectors.toSet());

        // get all the security events documents from mongodb for that were returned as part of the paginated response from the events index
        Map<String, SecurityEvent> securityEvents = dbEventService.findByEventIds(indexedEventIds);

        // if there were any documents for this event in mongod, return the SecurityEvent from mongodb, otherwise, return a default/empty SecurityEvent instance
        List<SecurityEvent> combinedEvents = indexedEvents.stream()
                .map(dto -> Optional.ofNullable(securityEvents.get(dto.id()))
                        .orElse(SecurityEvent.create(dto)))
                .collect(Collectors.toList());

        // The entry count is the size of this page, while the total comes from the index search
        // result, so clients can compute the page count from it.
        PaginatedList<SecurityEvent> paginatedList = new PaginatedList<>(combinedEvents, Math.toIntExact(combinedEvents.size()), parameters.page(), parameters.perPage(), result.totalEvents());
        return PaginatedResponse.create("security_events", paginatedList);
    }

    /**
     * Pages directly over stored records, without consulting the events index.
     */
    public PaginatedResponse<SecurityEvent> findPaginatedMongo(String searchQuery, TimeRange timeRange, int page, int perPage, String sortField, String order, DateTimeZone queryTimeZone) {
        PaginatedList<SecurityEvent> paginatedList = dbEventService.findPaginated(searchQuery, timeRange, page, perPage, sortField, order, queryTimeZone);
        return PaginatedResponse.create("security_events", paginatedList);
    }

    public SecurityEvent createSecurityEvent(CreateSecurityEventRequest request, Subject subject) {
        return create(request, request.eventId(), subject);
    }

    /**
     * The event must exist in the index, or IllegalArgumentException is thrown and nothing is
     * saved. The request's status, notes and owner are copied, dates are set from the initial
     * status, and an OpenAction metric is recorded for the saved instance that is returned.
     */
    private SecurityEvent create(SecurityEventRequest request, String eventId, Subject subject) {
        SecurityEvent.Builder builder = SecurityEvent.builder();
        EventDto event = eventsSearchService.search(EventsSearchParametersFactory.createForEvent(eventId), subject)
                .events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("Unable to find event with ID '%s'.", eventId)));

        builder.eventId(eventId)
                .event(event)
                .status(request.status())
                .notes(request.notes())
                .owner(request.owner());

        setInitialDateFields(builder, request);
        SecurityEvent createdEvent = dbEventService.save(builder.build());
        metricsService.recordMetric(createdEvent, Set.of(new OpenAction(createdEvent)));
        return createdEvent;
    }

    /**
     * If the record had to be created, it already carries the request's status. In that case the
     * status comparisons below see no change, so no status time or first-response metric is
     * recorded, and the close handler relies on the upserted flag instead.
     */
    public SecurityEventUpsert upsertSecurityEvent(String eventId, UpdateSecurityEventRequest request, Subject subject, SearchUser searchUser) {
        SecurityEventUpsert upsert = getOrCreate(eventId, request, subject);
        SecurityEvent existingEvent = upsert.securityEvent();
        // Validation runs against the stored or just-created record before anything is modified.
        validateRequest(request, existingEvent);

        DateTime now = DateTime.now(DateTimeZone.UTC);

        SecurityEvent updatedEvent = existingEvent;
        if (updatedEvent.status() != request.status()) {
            // Status times are computed from the previous status, so this must run before the
            // request's status is applied below.
            updatedEvent = setStatusChangeTime(request, existingEvent, now);
        }

        // Status, owner and notes are replaced by the request's values whether or not they
        // changed.
        updatedEvent = updatedEvent.toBuilder()
                    .status(request.status())
                    .owner(request.owner())
                    .notes(request.notes())
                    .build();

        // Record the first response time when the status changes
        if (existingEvent.status() != request.status()) {
            // Receives the pre-update version, so the metric sees the status and times before this
            // change.
            metricsService.recordTimeFirstResponse(existingEvent);
        }
        updatedEvent = dbEventService.saveWithUpdatedAt(updatedEvent, now);
        metricsService.handleActionMetric(existingEvent, updatedEvent);
        // Runs after the save, with the pre-update version as the old event, so its status
        // comparison sees the actual transition.
        closeHandler.handleClose(existingEvent, updatedEvent, upsert.upserted(), searchUser);
        return new SecurityEventUpsert(updatedEvent, upsert.upserted());
    }

    public SecurityEventUpsert getOrCreateDefault(String eventId, Subject subject) {
        // Builds a request with no fields set, used only if the record has to be created.
        return getOrCreate(eventId, UpdateSecurityEventRequest.builder().build(), subject);
    }

    /**
     * The upserted flag is true only when no stored record existed and one was created from the
     * request.
     */
    public SecurityEventUpsert getOrCreate(String eventId, UpdateSecurityEventRequest request, Subject subject) {
        Optional<SecurityEvent> optionalSecurityEvent = dbEventService.getByEventId(eventId);
        return optionalSecurityEvent.map(securityEvent -> new SecurityEventUpsert(securityEvent, false))
                                    .orElseGet(() -> new SecurityEventUpsert(create(request, eventId, subject), true));
    }

    private void validateRequest(UpdateSecurityEventRequest request, SecurityEvent event) {
        // Once a record has a non-NEW status, it cannot be reset to NEW or to a null status:
        // CLOSED to NEW throws, while NEW to NEW or to INVESTIGATING passes.
        if (event.status() != null && !event.status().equals(SecurityEvent.Status.NEW) && (request.status() == null || request.status().equals(SecurityEvent.Status.NEW))) {
            throw new IllegalArgumentException(StringUtils.f("Cannot reset a '%s' event status to '%s'", event.status(), request.status()));
        }
        // A non-null owner must resolve to either a user or a team; null owners skip the lookup.
        if (request.owner() != null && userService.loadById(request.owner()) == null && teamsService.get(request.owner()).isEmpty()) {
            throw new IllegalArgumentException(StringUtils.f("Cannot find user/team with ID '%s' to set as owner", request.owner()));
        }
    }

    /**
     * Transition rules: from a null or NEW status, INVESTIGATING sets openedAt and any other
     * non-NEW status sets closedAt. From INVESTIGATING, CLOSED or FALSE_POSITIVE sets closedAt.
     * From CLOSED or FALSE_POSITIVE, INVESTIGATING clears closedAt. Other moves, such as CLOSED to
     * FALSE_POSITIVE, leave the dates unchanged.
     */
    private SecurityEvent setStatusChangeTime(UpdateSecurityEventRequest request, SecurityEvent event, DateTime now) {
        if (request.status() == null) {
            return event;
        }

        SecurityEvent.Builder builder = event.toBuilder();
        if (event.status() != null && !event.status().equals(SecurityEvent.Status.NEW)) {
            if (event.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                if (request.status().equals(SecurityEvent.Status.CLOSED) || request.status().equals(SecurityEvent.Status.FALSE_POSITIVE)) {
                    builder.closedAt(now);
                }
            }
            else if ((event.status().equals(SecurityEvent.Status.CLOSED) || event.status().equals(SecurityEvent.Status.FALSE_POSITIVE))
                    && request.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                builder.closedAt(null);
            }
        } else {
            if (request.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                builder.openedAt(now);
            } else if (!request.status().equals(SecurityEvent.Status.NEW)) {
                builder.closedAt(now);
            }
        }

        return builder.build();
    }

    /**
     * updatedAt is always set. Open statuses start the openedAt clock, while a record created
     * already closed or as a false positive gets closedAt instead of openedAt.
     */
    private void setInitialDateFields(SecurityEvent.Builder builder, SecurityEventRequest request) {
        DateTime now = DateTime.now(DateTimeZone.UTC);
        builder.updatedAt(now);

        switch (request.status()) {
            case NEW, INVESTIGATING -> builder.openedAt(now);
            case FALSE_POSITIVE, CLOSED -> builder.closedAt(now);
        }
    }

    private static PaginatedResponse<SecurityEvent> emptyResponse() {
        List<SecurityEvent> empty = Collections.emptyList();
        // Uses zero for the count, page, page size and total, since the prefilter matched nothing.
        return PaginatedResponse.create("security_events", new PaginatedList<>(empty, 0, 0, 0, 0L));
    }
}
