/*
 * Combines security-event records stored in a database (status, owner, notes, timestamps) with the
 * events held in a search indexer, for listing, histograms, filter options and updates. Each read
 * picks one of three strategies from its filter: a database-only query when a status other than
 * NEW or an owner is filtered, an indexer search that excludes the ids of stored records whose
 * status is outside the filter when only NEW is asked for, or a plain indexer search otherwise.
 * Indexer hits are then overlaid with any stored record that has the same event id. Writes create
 * a stored record from the indexed event on first touch, check status moves and owners, stamp
 * opened, closed and updated times, record metrics, and run the close handler when an event
 * becomes closed or a false positive.
 */
package org.zennoren.plugins.securityapp.events;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.BadRequestException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.search.EventsFilterBuilder;
import org.zennoren.events.search.EventsHistogramResult;
import org.zennoren.events.search.EventsHistogramResult.Bucket;
import org.zennoren.events.search.EventsHistogramResult.EventsBuckets;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchFilter.Alerts;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchParameters.SortDirection;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchResult.Event;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.events.search.MoreSearch;
import org.zennoren.events.search.SystemEventsSearchService;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.common.SecurityAppPermissionsService;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import org.zennoren.plugins.securityapp.events.metrics.CloseAction;
import org.zennoren.plugins.securityapp.events.metrics.OpenAction;
import org.zennoren.plugins.securityapp.events.metrics.SecurityEventMetricsService;
import org.zennoren.plugins.securityapp.events.model.ActionTaken;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService.EventsHistogramBucket;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.model.TacticNameAdjustment;
import org.zennoren.plugins.securityapp.events.rest.CreateSecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptions;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptionsRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventSummary;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventUpsert;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsFilter;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsSearchRequest;
import org.zennoren.plugins.securityapp.events.rest.ThreatChainResponseService;
import org.zennoren.plugins.securityapp.events.rest.UpdateSecurityEventRequest;
import org.zennoren.plugins.securityapp.investigations.InvestigationListItemService;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.mitre.service.MitreUtils;
import org.zennoren.plugins.views.search.elasticsearch.IndexLookup;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.exceptions.MissingStreamPermissionException;
import org.graylog2.shared.users.UserService;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.securityapp.events.EventsSearchParametersFactory.createForEvent;
import static org.zennoren.plugins.securityapp.events.EventsSearchParametersFactory.createForEvents;

@SuppressWarnings("UnstableApiUsage")
public class SecurityEventService {

    /**
     * The risk score field path serves three purposes: a sort column, the key of an extra indexer
     * filter, and a prefix in the database query string. Sorting on it also sets the unmapped sort
     * type to double.
     */
    public static final String RISK_SCORE = "scores.normalized_risk";

    private static final Logger LOG = LoggerFactory.getLogger(SecurityEventService.class);
    /**
     * Lower-case column names that validateSort accepts. Any other requested sort column falls
     * back to timestamp.
     */
    private static final Set<String> ALLOWED_SORT_COLUMNS = ImmutableSet.of(
            "alert",
            "key",
            "priority",
            RISK_SCORE,
            "timestamp"
    );

    private final DBSecurityEventService dbEventService;
    private final SecurityEventMetricsService metricsService;
    private final EventsSearchService eventsSearchService;
    private final SystemEventsSearchService systemEventsSearchService;
    private final UserService userService;
    private final TeamsService teamsService;
    private final InvestigationService investigationService;
    private final InvestigationListItemService investigationListItemService;
    private final SecurityEventCloseHandler closeHandler;
    private final EventDefinitionAggregator eventDefinitionAggregator;
    private final ThreatChainResponseService threatResponseService;
    private final MitreStatusService mitreStatusService;
    private final SecurityEventsTechniquesHistogramAdapter securityEventsAdapter;
    private final IndexLookup indexLookup;
    private final TacticNameAdjustment tacticNameAdjustment;

    private final SecurityAppPermissionsService permissionsService;

    /**
     * Page size of the single all-time, newest-first query in findActiveEventsForAssets. Closed
     * and false-positive events are removed after that query, so a caller can get fewer events
     * than this number.
     */
    private final int maxAssetEventResults;

    /**
     * Cap on how many investigation-derived event ids go into one query. Both
     * getEventIdsForInvestigations and toMongoFilters apply it.
     */
    private final int invEventQueryLimit;

    @Inject
    public SecurityEventService(DBSecurityEventService dbEventService,
                                final SecurityEventMetricsService metricsService,
                                EventsSearchService eventsSearchService,
                                SystemEventsSearchService systemEventsSearchService,
                                UserService userService,
                                TeamsService teamsService,
                                InvestigationService investigationService,
                                InvestigationListItemService investigationListItemService,
                                SecurityEventCloseHandler closeHandler,
                                EventDefinitionAggregator eventDefinitionAggregator,
                                ThreatChainResponseService threatResponseService,
                                MitreStatusService mitreStatusService,
                                SecurityEventsTechniquesHistogramAdapter securityEventsAdapter,
                                IndexLookup indexLookup,
                                TacticNameAdjustment tacticNameAdjustment,
                                SecurityAppPermissionsService permissionsService,
                                @Named("security_event_max_asset_event_results") int maxAssetEventResults,
                                @Named("investigations_evidence_query_limit") int invEventQueryLimit) {
        this.dbEventService = dbEventService;
        this.metricsService = metricsService;
        this.eventsSearchService = eventsSearchService;
        this.systemEventsSearchService = systemEventsSearchService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.investigationService = investigationService;
        this.investigationListItemService = investigationListItemService;
        this.closeHandler = closeHandler;
        this.eventDefinitionAggregator = eventDefinitionAggregator;
        this.threatResponseService = threatResponseService;
        this.mitreStatusService = mitreStatusService;
        this.securityEventsAdapter = securityEventsAdapter;
        this.indexLookup = indexLookup;
        this.tacticNameAdjustment = tacticNameAdjustment;
        this.permissionsService = permissionsService;
        this.maxAssetEventResults = maxAssetEventResults;
        this.invEventQueryLimit = invEventQueryLimit;
    }

    /**
     * Fetch an event by ID. This will retrieve the security-app {@link SecurityEvent} from the database OR the latest
     * {@link org.zennoren.events.event.Event} from the indexer.
     *
     * @param eventId The event ID
     * @param subject The subject
     * @return A {@link SecurityEvent} which contains attributes & the event.
     */
    public SecurityEvent getSecurityEvent(String eventId, Subject subject) {
        // A stored record takes precedence. The indexer is searched only when the database has no
        // record for this event id, and the first hit is wrapped with SecurityEvent.create. When
        // both lookups come up empty, an IllegalArgumentException is thrown.
        Optional<SecurityEvent> optionalSecurityEvent = dbEventService.getByEventId(eventId);
        return optionalSecurityEvent.orElseGet(() -> eventsSearchService.search(createForEvent(eventId), subject).events()
                .stream()
                .map(Event::event)
                .findFirst().map(SecurityEvent::create)
                .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("Unable to find security event with eventId '%s'.", eventId))));
    }

    /**
     * Fetch an event by ID. This will retrieve the security-app {@link SecurityEvent} from the database OR the latest
     * {@link org.zennoren.events.event.Event} from the indexer.
     *
     * @param eventId The event ID
     * @param subject The {@link Subject} used to determine whether to include investigation relationships
     * @return A {@link SecurityEventResponse} which contains the event and its associated investigations.
     */
    public SecurityEventResponse getSecurityEventResponse(String eventId, Subject subject) {
        final SecurityEvent event = getSecurityEvent(eventId, subject);
        // Linked investigations are looked up only when the subject holds investigations:read.
        // Otherwise the response carries an empty set rather than failing.
        final Set<InvestigationListItem> associatedInvestigations = subject.isPermitted("investigations:read")
                ? investigationListItemService.getInvestigationsForEvent(eventId)
                : Set.of();
        // The detection-chain flag is computed from the EventDto inside the record, whether that
        // record came from the database or the indexer.
        return SecurityEventResponse.create(
                event,
                threatResponseService.partOfDetectionChain(event.event()),
                associatedInvestigations
        );
    }

    /**
     * Finds security events paginated considering the request and user context.
     *
     * @param request The incoming request.
     * @param subject The subject performing the call.
     * @param searchUser The search user performing the call.
     * @return A paginated response with security events.
     */
    public PaginatedResponse<SecurityEventSummary> findPaginated(SecurityEventsSearchRequest request,
                                                                 Subject subject,
                                                                 SearchUser searchUser) {

        // The request filter is copied into a builder so that the owner placeholder can be dropped
        // without changing the request itself.
        final SecurityEventsFilter.Builder requestBuilder = request.filter().toBuilder();
        // True only when the single investigation entry is the literal "null". For example,
        // {"null"} sets it, but {"null", "inv1"} does not. When set, events belonging to open
        // investigations are removed from indexer results further down.
        final boolean excludeEventsInInvestigationsFromResult = request.filter().associatedInvestigations().size() == 1
                && request.filter().associatedInvestigations().contains("null");

        // An owner entry of "null" asks for events with no owner. The owner filter is emptied, so
        // the strategy cannot pick the database path because of owners, and the unowned case is
        // handled by excluding owned ids in findPaginatedWithOwnerFilter.
        final boolean queryForEmptyOwner = request.filter().owner().contains("null");
        if (queryForEmptyOwner) {
            requestBuilder.owner(Set.of());
        }

        final SecurityEventsFilter filters = requestBuilder.build();
        final String query = request.query();
        final TimeRange timerange = request.timerange();
        final int page = request.page();
        final int perPage = request.perPage();
        final String sort = request.sortBy();
        final DateTimeZone timeZone = request.timezone();
        final SortOrder order = request.sortDirection();

        // When the request gives no alerts choice, INCLUDE is used. This value only feeds the
        // indexer filter; the database string is built from request.filter().alerts() inside
        // toMongoFilters.
        final Alerts alerts = request.filter().alerts()
                .orElse(SecurityEventsFilter.Alerts.INCLUDE)
                .toAlerts();

        // The strategy and the database filter string are computed from the adjusted filters, so a
        // removed "null" owner does not end up in either of them.
        final Strategy strategy = strategy(filters);
        final String mongoFilters = toMongoFilters(filters, subject, searchUser);

        if (strategy.equals(Strategy.MONGO)) {
            // The user's query goes first and the filter tokens follow, separated by a space. For
            // example, query "priority:3" with filters "status:CLOSED" becomes "priority:3
            // status:CLOSED". A blank query sends the filter tokens alone.
            final String mongoQuery = org.apache.commons.lang3.StringUtils.isBlank(query)
                    ? mongoFilters
                    : query + " " + mongoFilters;
            return findPaginatedMongo(mongoQuery, timerange, page, perPage, sort, order, timeZone, searchUser);
        } else {
            // The indexer search gets the validated sort column and the mapped direction. The same
            // builder is used for the owner-exclusion path, the NEW-status path and the plain
            // path.
            final EventsSearchParameters.Builder paramBuilder = EventsSearchParameters.builder()
                    .timerange(timerange)
                    .filter(buildEventsSearchFilter(filters, alerts))
                    .page(page)
                    .perPage(perPage)
                    .sortBy(validateSort(sort))
                    .sortDirection(parseOrder(order))
                    .query(query);
            // validateSort is called again here so that a mixed-case "Scores.Normalized_Risk"
            // still matches the lower-case constant and gets a numeric sort type.
            if (RISK_SCORE.equals(validateSort(sort))) {
                paramBuilder.sortUnmappedType("double");
            }

            // IllegalArgumentException can come from building the parameters or from the search
            // paths below. Either way it is turned into a 400 response carrying the root-cause
            // message.
            try {
                final EventsSearchParameters params = paramBuilder.build();
                if (queryForEmptyOwner) {
                    // Searching for events without an owner: first get all Mongo event IDs for events WITH an "owner"
                    // attribute and filter those out when searching in the indexer.
                    return findPaginatedWithOwnerFilter(params, timeZone.getID(), subject);

                } else {
                    // BOTH is chosen only when the status filter is exactly {NEW}. That path
                    // excludes ids of stored records with any other status. INDEXER is chosen when
                    // there is neither a status nor an owner filter.
                    return strategy.equals(Strategy.BOTH)
                            ? findPaginatedWithNewFilter(params, mongoFilters, timeZone.getID(), subject, filters.status(), searchUser, excludeEventsInInvestigationsFromResult)
                            : findPaginated(params, subject, excludeEventsInInvestigationsFromResult);
                }
            } catch (IllegalArgumentException e) {
                throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e), e);
            }
        }
    }

    /**
     * Searches the indexer with the ids of every owned stored record in the time range excluded.
     * Only the request's page of the remaining events is then overlaid with stored records.
     */
    private PaginatedResponse<SecurityEventSummary> findPaginatedWithOwnerFilter(EventsSearchParameters parameters, String timeZone, Subject subject) {
        final Set<String> excludedIds = excludedEventsWithOwnerIds(parameters.timerange(), timeZone);
        final var searchParams = EventsSearchParametersFactory.createForPaginationExcludingIds(parameters, excludedIds);
        final EventsSearchResult result = eventsSearchService.search(searchParams, subject);
        final List<EventDto> indexedEvents = result.events().stream().map(Event::event).toList();

        return buildPaginatedResponse(indexedEvents, parameters.page(), parameters.perPage(), result.totalEvents());
    }

    /**
     * The database query "-owner:null" collects the ids of stored records in the range whose owner
     * is set. The time-zone string must be a Joda zone id, because DateTimeZone.forID parses it.
     */
    private Set<String> excludedEventsWithOwnerIds(TimeRange timeRange, String timeZone) {
        return dbEventService.getFilteredEventIdList("-owner:null", timeRange, DateTimeZone.forID(timeZone));
    }

    /**
     * Finder method for system events query
     */
    public List<SecurityEvent> findActiveSystemEventsForAssets(Set<String> assetIds) {
        // Runs the asset lookup through the system search service with a fixed stream id set,
        // rather than with a user subject's permissions.
        return findActiveEventsForAssets(assetIds, (params) -> systemEventsSearchService.search(params, Set.of("000000000000000000000002")));
    }

    /**
     * Finder method for events query
     */
    public List<SecurityEvent> findActiveEventsForAssets(Set<String> assetIds, Subject subject) {
        // The subject is required here because the indexer search applies that subject's
        // permissions.
        Objects.requireNonNull(subject, "subject must not be null");
        return findActiveEventsForAssets(assetIds, (params) -> eventsSearchService.search(params, subject));
    }


    /**
     * Shared by the user and system variants: the search function is the only part that differs
     * between them. It returns stored records where they exist, and wrapped indexer events
     * otherwise, newest first.
     */
    private List<SecurityEvent> findActiveEventsForAssets(Set<String> assetIds, Function<EventsSearchParameters, EventsSearchResult> searchExecutor) {
        // A null or empty asset set returns an empty list without running any query.
        if (assetIds == null || assetIds.isEmpty()) {
            return Collections.emptyList();
        }
        final String assetsQuery = buildAssociatedAssetsQuery(assetIds);
        final SecurityEventsFilter filter = SecurityEventsFilter.Builder.create().build();
        // The query covers all time, page 1 only, with at most maxAssetEventResults hits, sorted
        // by timestamp descending. It uses the default filter and includes alerts.
        final EventsSearchParameters parameters = EventsSearchParameters.builder()
                .timerange(RelativeRange.allTime())
                .filter(buildEventsSearchFilter(filter, Alerts.INCLUDE))
                .page(1)
                .perPage(this.maxAssetEventResults)
                .sortBy("timestamp")
                .sortDirection(EventsSearchParameters.SortDirection.DESC)
                .query(assetsQuery)
                .build();

        // Events outside the first page are never fetched, so older matches beyond the limit are
        // not considered.
        final EventsSearchResult searchResult = searchExecutor.apply(parameters);

        if (searchResult.events().isEmpty()) {
            return Collections.emptyList();
        }

        final List<EventDto> eventDtos = searchResult.events().stream().map(Event::event).toList();
        final Set<String> eventIds = eventDtos.stream().map(EventDto::id).collect(Collectors.toSet());
        // Stored records are loaded in one batch for all hit ids, so that their status can replace
        // the indexer-only default.
        final Map<String, SecurityEvent> persistedEvents = dbEventService.findByEventIds(eventIds);

        // Closed and false-positive events are dropped after the search. For example, a limit of
        // 50 with 10 closed hits returns 40 events.
        return eventDtos.stream()
                .map(dto -> persistedEvents.getOrDefault(dto.id(), SecurityEvent.create(dto)))
                .filter(event -> (event.status() != SecurityEvent.Status.CLOSED) && (event.status() != SecurityEvent.Status.FALSE_POSITIVE))
                .collect(Collectors.toList());
    }

    /**
     * Prepares its filters the same way as findPaginated and returns time buckets of events and
     * alerts instead of a page. The timezone argument is used for the NEW-status exclusion and the
     * indexer histogram, while request.timezone() is used only on the database path.
     */
    public EventsHistogramResult histogram(SecurityEventsSearchRequest request,
                                                                 Subject subject,
                                                                 SearchUser searchUser,
                                                                 ZoneId timezone) {
        final SecurityEventsFilter.Builder requestBuilder = request.filter().toBuilder();

        final boolean queryForEmptyOwner = request.filter().owner().contains("null");
        if (queryForEmptyOwner) {
            requestBuilder.owner(Set.of());
        }

        final SecurityEventsFilter filters = requestBuilder.build();
        final String query = request.query();
        final TimeRange timerange = request.timerange();
        final int page = request.page();
        final int perPage = request.perPage();
        final String sort = request.sortBy();
        final DateTimeZone timeZone = request.timezone();
        final SortOrder order = request.sortDirection();

        final Alerts alerts = request.filter().alerts()
                .orElse(SecurityEventsFilter.Alerts.INCLUDE)
                .toAlerts();

        final Strategy strategy = strategy(filters);
        final String mongoFilters = toMongoFilters(filters, subject, searchUser);

        // The database path builds the same combined query string as in findPaginated and buckets
        // the stored records directly.
        if (strategy.equals(Strategy.MONGO)) {
            final String mongoQuery = org.apache.commons.lang3.StringUtils.isBlank(query)
                    ? mongoFilters
                    : query + " " + mongoFilters;
            return histogramMongo(mongoQuery, timerange, timeZone);
        } else {
            final EventsSearchParameters.Builder paramBuilder = EventsSearchParameters.builder()
                    .timerange(timerange)
                    .filter(buildEventsSearchFilter(filters, alerts))
                    .page(page)
                    .perPage(perPage)
                    .sortBy(validateSort(sort))
                    .sortDirection(parseOrder(order))
                    .query(query);
            if (RISK_SCORE.equals(validateSort(sort))) {
                paramBuilder.sortUnmappedType("double");
            }

            try {
                final EventsSearchParameters params = paramBuilder.build();
                // With only NEW filtered, stored records of other statuses are excluded from the
                // indexer histogram. Otherwise the plain indexer histogram applies.
                return strategy.equals(Strategy.BOTH)
                        ? histogramWithNewFilter(params, filters.status(), subject, timezone)
                        : eventsSearchService.histogram(params, subject, timezone);
            } catch (IllegalArgumentException e) {
                throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e), e);
            }
        }
    }

    /**
     * A transient pairing of a bucket time, an alert flag and a count. It lets each database
     * bucket be split into one alert series and one event series.
     */
    private record InterimBucket(DateTime time, Boolean alert, Long count) {
    }

    /**
     * The database returns one bucket per time, holding both an alerts count and an events count.
     * Each bucket is split into two interim entries, grouped by flag, and mapped to ZonedDateTime
     * buckets.
     */
    private EventsHistogramResult histogramMongo(String mongoQuery, TimeRange timerange, DateTimeZone timeZone) {
        final List<EventsHistogramBucket> results = dbEventService.histogram(mongoQuery, timerange, timeZone);
        // For example, a bucket at 10:00 with alerts 3 and events 7 yields (10:00, true, 3) and
        // (10:00, false, 7). These end up in the alerts list and the events list respectively.
        final Map<Boolean, List<InterimBucket>> groupedResults = results.stream()
                .flatMap(result -> Stream.of(new InterimBucket(result._id(), true, result.alerts()),
                                             new InterimBucket(result._id(), false, result.events())))
                .collect(Collectors.groupingBy(InterimBucket::alert));

        // Convert the Joda DateTime of each bucket to a ZonedDateTime
        final List<Bucket> alerts = groupedResults.getOrDefault(true, List.of()).stream()
                .map(result -> new Bucket(toZonedDateTime(result.time()), result.count()))
                .toList();
        final List<Bucket> events = groupedResults.getOrDefault(false, List.of()).stream()
                .map(result -> new Bucket(toZonedDateTime(result.time()), result.count()))
                .toList();

        // getOrDefault above keeps both series as empty lists when the database returns no buckets
        // at all.
        return new EventsHistogramResult(new EventsBuckets(events, alerts));
    }

    /**
     * The instant is carried over as epoch milliseconds, and the zone is resolved from the Joda
     * zone id string.
     */
    private ZonedDateTime toZonedDateTime(DateTime dateTime) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(dateTime.getMillis()), ZoneId.of(dateTime.getZone().getID()));
    }


    /**
     * Same exclusion as findPaginatedWithNewFilter: ids of stored records whose status is not in
     * the filter are removed from the indexer histogram.
     */
    private EventsHistogramResult histogramWithNewFilter(EventsSearchParameters parameters,
                                                         Set<SecurityEvent.Status> filteredStatus,
                                                         Subject subject,
                                                         ZoneId timeZone) {
        final Set<String> excludedIds = excludedEventIds(filteredStatus, parameters.timerange(), timeZone.getId());
        final var searchParams = EventsSearchParametersFactory.createForPaginationExcludingIds(parameters, excludedIds);
        return eventsSearchService.histogram(searchParams, subject, timeZone);
    }

    /**
     * One tactic row in a tactics histogram: the id, the looked-up display name and the summed
     * count.
     */
    public record HistogramTactic(String id, String tactic, long count) {

    }

    /**
     * Keeps the "Other" id and ids classified as tactics, names them, and sums counts that share
     * an id. For example, two rows for the same tactic with 4 and 6 become one row with 10. The
     * groupingBy map decides the output order, which is not sorted.
     */
    public List<HistogramTactic> tacticsHistogram(int page, int perPage, TimeRange timerange,
                                                  Alerts alerts, String query, SecurityEventsFilter filters,
                                                  String sort, SortOrder order, String timeZone,
                                                  Subject subject, SearchUser searchUser) {
        return retrieveHistogramResults(page, perPage, timerange, alerts, query, filters, sort, order, timeZone, subject, searchUser).stream()
                .filter(result -> result.id().equals("Other") || MitreUtils.getMitreType(result.id()).equals(MitreUtils.MitreType.TACTIC))
                .map(result -> {
                    // The display name is looked up per row before grouping. Merged rows keep the
                    // first row's name.
                    final String tacticName = mitreStatusService.lookupNameForId(result.id());
                    return new HistogramTactic(result.id(), tacticName, result.count());
                })
                .collect(Collectors.groupingBy(
                        HistogramTactic::id,
                        Collectors.reducing((result1, result2) -> new HistogramTactic(result1.id(), result1.tactic(), result1.count() + result2.count()))
                ))
                .entrySet().stream()
                .flatMap(entry -> entry.getValue().stream())
                .toList();
    }

    /**
     * One technique row in a techniques histogram: the id, the looked-up display name and the
     * count.
     */
    public record HistogramTechnique(String id, String technique, long count) {

    }

    /**
     * Keeps every id that MitreUtils does not classify as a tactic and attaches its looked-up
     * name. Unlike tacticsHistogram, it does not merge rows that share an id.
     */
    public List<HistogramTechnique> techniquesHistogram(int page, int perPage, TimeRange timerange,
                                                        Alerts alerts, String query, SecurityEventsFilter filters,
                                                        String sort, SortOrder order, String timeZone,
                                                        Subject subject, SearchUser searchUser) {
        return retrieveHistogramResults(page, perPage, timerange, alerts, query, filters, sort, order, timeZone, subject, searchUser).stream()
                .filter(result -> !MitreUtils.getMitreType(result.id()).equals(MitreUtils.MitreType.TACTIC))
                .map(result -> {
                    final String techniqueName = mitreStatusService.lookupNameForId(result.id());
                    return new HistogramTechnique(result.id(), techniqueName, result.count());
                })
                .toList();
    }

    /**
     * Where a read is answered. MONGO uses stored records only, BOTH uses the indexer minus stored
     * records of other statuses, and INDEXER uses the indexer alone.
     */
    private enum Strategy {
        MONGO,
        BOTH,
        INDEXER
    }

    /**
     * For example, status {CLOSED} gives MONGO, any owner gives MONGO, status {NEW} with no owner
     * gives BOTH, and no status with no owner gives INDEXER.
     */
    private Strategy strategy(SecurityEventsFilter filters) {
        if (hasMongoFilters(filters)) {
            return Strategy.MONGO;
        } else {
            if (filters.status().contains(SecurityEvent.Status.NEW)) {
                return Strategy.BOTH;
            } else {
                return Strategy.INDEXER;
            }
        }
    }

    /**
     * Backs both MITRE histograms. It uses the same strategy split as findPaginated, with timeZone
     * as a zone id string. The database path returns category counts from stored records, and the
     * indexer paths return technique-histogram counts.
     */
    private List<HistogramResult> retrieveHistogramResults(int page, int perPage, TimeRange timerange, Alerts alerts, String query, SecurityEventsFilter filter,
                                                           String sort, SortOrder order, String timeZone, Subject subject, SearchUser searchUser) {
        // A "null" owner entry stands for "no owner" and is dropped from the owner filter
        final boolean queryForEmptyOwner = filter.owner().contains("null");
        final var filters = queryForEmptyOwner ? filter.toBuilder().owner(Set.of()).build() : filter;

        final String mongoFilters = toMongoFilters(filters, subject, searchUser);
        final Strategy strategy = strategy(filters);

        if (strategy.equals(Strategy.MONGO)) {
            final String mongoQuery = org.apache.commons.lang3.StringUtils.isBlank(query)
                    ? mongoFilters
                    : query + " " + mongoFilters;
            // The zone string is parsed as a Joda zone id, so an unknown id fails inside
            // DateTimeZone.forID.
            return categoryHistogramMongo(mongoQuery, timerange, DateTimeZone.forID(timeZone));
        } else {
            final EventsSearchParameters.Builder paramBuilder = EventsSearchParameters.builder()
                    .timerange(timerange)
                    .filter(buildEventsSearchFilter(filters, alerts))
                    .page(page)
                    .perPage(perPage)
                    .sortBy(validateSort(sort))
                    .sortDirection(parseOrder(order))
                    .query(query);
            if (RISK_SCORE.equals(validateSort(sort))) {
                paramBuilder.sortUnmappedType("double");
            }

            try {
                // paramBuilder.build() sits inside the try, so invalid parameters surface as a 400
                // response, as they do in findPaginated.
                return strategy.equals(Strategy.BOTH)
                        ? categoryHistogramWithNewFilter(paramBuilder.build(), mongoFilters, timeZone, subject, filters.status())
                        : categoryHistogramIndexer(paramBuilder.build(), subject);
            } catch (IllegalArgumentException e) {
                throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e), e);
            }
        }
    }

    /**
     * Turns requested MITRE ids into the tag form used for filtering. Tactic ids are replaced by
     * their stored name, then everything gets the "attack." prefix and is lower-cased. For
     * example, if a tactic's looked-up name is "Initial Access", the value becomes
     * "attack.initial_access".
     */
    private Set<String> buildMitreCategories(Set<String> mitreCategories) {
        return mitreCategories.stream()
                .map(category -> {
                    if (MitreUtils.getMitreType(category).equals(MitreUtils.MitreType.TACTIC)) {
                        return storedTacticName(category);
                    } else {
                        return category;
                    }
                })
                .map(category -> "attack." + category)
                .map(category -> category.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    /**
     * Assembles the indexer filter from priority, definitions, alerts, extra field filters and the
     * combined event-id restriction.
     */
    private EventsSearchFilter buildEventsSearchFilter(SecurityEventsFilter filters, Alerts alerts) {
        return EventsSearchFilter.builder()
                .priority(filters.priority())
                .eventDefinitions(filters.eventDefinitions())
                .alerts(alerts)
                .extraFilters(buildExtraFilters(filters))
                .id(getEventIdFilter(filters))
                .build();

    }

    /**
     * Merges two id restrictions: event ids from the requested investigations, and explicit event
     * ids. If only one is present it is used as is, and if both are present their intersection is
     * used. For example, {a,b} and {b,c} give {b}.
     */
    private Set<String> getEventIdFilter(SecurityEventsFilter filters) {
        final boolean filterForMissingInvestigations = filters.associatedInvestigations().size() == 1 &&
                filters.associatedInvestigations().contains("null");

        // A sole "null" investigation means "not in any investigation", which is handled by
        // exclusion elsewhere. So no investigation ids are added here.
        final Set<String> investigationEventIds = filterForMissingInvestigations
                ? Set.of()
                : getEventIdsForInvestigations(filters);

        final Set<String> explicitEventIds = filters.eventIds();

        // An empty return means neither restriction applies.
        if (investigationEventIds.isEmpty() && explicitEventIds.isEmpty()) {
            return Set.of();
        }

        if (investigationEventIds.isEmpty() || explicitEventIds.isEmpty()) {
            return investigationEventIds.isEmpty() ? explicitEventIds : investigationEventIds;
        }
        // Both investigationEventIds and explicitEventIds are not empty, return their intersection.
        else {
            var intersection = new HashSet<>(investigationEventIds);
            intersection.retainAll(explicitEventIds);
            // When the two restrictions share no id, a one-element set is returned instead of the
            // empty set, which would mean no restriction at all.
            return intersection.isEmpty() ? Set.of("") : intersection;
        }
    }

    /**
     * Returns an empty set when no investigations are requested. Otherwise it returns up to
     * invEventQueryLimit ids from those investigations, and which ids survive the cap follows set
     * iteration order.
     */
    private Set<String> getEventIdsForInvestigations(SecurityEventsFilter filters) {
        if (filters.associatedInvestigations().isEmpty()) {
            return Set.of();
        }
        final Set<String> eventIds = investigationService.getEventsForInvestigations(filters.associatedInvestigations());
        if (eventIds.isEmpty()) {
            // Investigations with no events give a one-element set, not an empty one. That keeps
            // getEventIdFilter from reading the result as "no investigation restriction".
            return Set.of("");
        } else {
            return eventIds.stream().limit(invEventQueryLimit).collect(Collectors.toSet());
        }
    }

    /**
     * Each extra filter maps an indexer field, or a field pattern, to its allowed values. The
     * risk-score entry is added only when a bound exists.
     */
    private Map<String, Set<String>> buildExtraFilters(SecurityEventsFilter filters) {
        final Set<String> mitreCategories = buildMitreCategories(filters.mitreCategories());
        final ImmutableMap.Builder<String, Set<String>> extraFilters = ImmutableMap.<String, Set<String>>builder()
                .put("fields.sigma_rule_tag_*", mitreCategories)
                .put("associated_assets", filters.associatedAssets())
                .put("event_definition_type", filters.eventDefinitionTypes());

        // Leaving the key out, rather than passing an empty set, keeps events without a risk score
        // in the results when no range was requested.
        buildRiskScoreFilter(filters).ifPresent(riskScoreFilter -> extraFilters.put(RISK_SCORE, riskScoreFilter));

        return extraFilters.build();
    }

    /**
     * For example, a range of [10.0, 80.0] yields {">=10.0", "<=80.0"}, [null, 50.0] yields
     * {"<=50.0"}, and [30.0] yields {">=30.0"}.
     */
    private Optional<Set<String>> buildRiskScoreFilter(SecurityEventsFilter filters) {
        final Set<String> riskScoreFilters = new HashSet<>();
        riskScoreLowerBound(filters).map(v -> ">=" + v).ifPresent(riskScoreFilters::add);
        riskScoreUpperBound(filters).map(v -> "<=" + v).ifPresent(riskScoreFilters::add);
        return riskScoreFilters.isEmpty() ? Optional.empty() : Optional.of(riskScoreFilters);
    }

    /**
     * The lower bound is the first list element, when the list is non-empty and that element is
     * not null.
     */
    private Optional<Double> riskScoreLowerBound(SecurityEventsFilter filters) {
        return filters.riskScoreRange()
                .filter(range -> !range.isEmpty())
                .map(range -> range.get(0))
                .filter(Objects::nonNull);
    }

    /**
     * The upper bound is the second element, so it needs at least two entries. A one-element list
     * has a lower bound only.
     */
    private Optional<Double> riskScoreUpperBound(SecurityEventsFilter filters) {
        return filters.riskScoreRange()
                .filter(range -> range.size() >= 2)
                .map(range -> range.get(1))
                .filter(Objects::nonNull);
    }

    /**
     * Every whitespace character in the looked-up name becomes an underscore before lower-casing,
     * which matches how tactic tags are stored.
     */
    private String storedTacticName(String category) {
        final String tacticName = mitreStatusService.lookupNameForId(category);
        return tacticName.replaceAll("\\s", "_").toLowerCase(Locale.ROOT);
    }

    /**
     * Builds the database query as space-separated field:value tokens. For example, owner {u1}
     * with status {NEW, CLOSED} gives "owner:u1 status:NEW status:CLOSED", and the order within
     * each set follows its iteration order.
     */
    private String toMongoFilters(SecurityEventsFilter filter, Subject subject, SearchUser searchUser) {
        // If any investigation entry is "null", the result holds negated tokens for event ids in
        // open investigations. Otherwise it holds positive tokens for each requested
        // investigation's events. Either list is capped at invEventQueryLimit tokens.
        final Stream<String> investigations = filter.associatedInvestigations()
                .stream()
                .anyMatch(investigation -> investigation.equals("null"))
                ? investigationService.allEventIdsFromOpenInvestigations()
                .stream()
                .limit(invEventQueryLimit)
                .map(id -> "-event.id:" + id)
                : filter.associatedInvestigations().stream()
                .flatMap(investigation ->
                        investigationService.getInvestigation(investigation, subject, searchUser, true).events().stream()
                        .map(EventDto::id)
                        .map(id -> "event.id:" + id)
                        )
                .limit(invEventQueryLimit);

        // The sub-streams are joined in a fixed field order, so the same filter always yields
        // tokens grouped by field.
        return concatStreams(
                filter.owner().stream().map(owner -> "owner:" + owner),
                filter.status().stream().map(status -> "status:" + status),
                filter.eventDefinitions().stream().map(eventDefinition -> "event_definition_id:" + eventDefinition),
                filter.eventDefinitionTypes().stream().map(definitionType -> "event_definition_type:" + definitionType),
                filter.priority().stream().map(prio -> "priority:" + prio),
                filter.alerts().map(alert -> switch (alert) {
                    case EXCLUDE -> "alert:false";
                    case ONLY -> "alert:true";
                    // INCLUDE adds no restriction and produces an empty token. EXCLUDE and ONLY
                    // map to alert:false and alert:true.
                    case INCLUDE -> "";
                }).stream(),
                buildMitreCategories(filter.mitreCategories()).stream().map(mitreCategory -> "mitre_category:" + mitreCategory),
                filter.associatedAssets().stream().map(asset -> "associated_assets:" + asset),
                investigations,
                riskScoreLowerBound(filter).stream().map(riskScore -> RISK_SCORE + ":>=" + riskScore),
                riskScoreUpperBound(filter).stream().map(riskScore -> RISK_SCORE + ":<=" + riskScore),
                filter.eventIds().isEmpty()
                    ? Stream.of()
                    : Stream.of("id:(" + String.join(" OR ", filter.eventIds()) + ")"

                )
        ).collect(Collectors.joining(" "));
    }

    /**
     * Folds the streams left to right with Stream.concat, starting from an empty stream. The order
     * of the arguments is kept in the output.
     */
    private <T> Stream<T> concatStreams(Stream<T>... streams) {
        return Arrays.stream(streams).reduce(Stream.empty(), Stream::concat);
    }

    /**
     * Parsed as (status non-empty and some status other than NEW) or (owner non-empty). That means
     * any owner, or any non-NEW status, needs the stored records.
     */
    private boolean hasMongoFilters(SecurityEventsFilter filters) {
        return !filters.status().isEmpty() && filters.status().stream().anyMatch(status -> !status.equals(SecurityEvent.Status.NEW)) || !filters.owner().isEmpty();
    }




    /**
     * Every value other than ASCENDING, null included, sorts descending.
     */
    private static SortDirection parseOrder(SortOrder order) {
        return (order == SortOrder.ASCENDING) ? SortDirection.ASC : SortDirection.DESC;
    }

    /**
     * The check is case-insensitive, and the column is returned in lower case. Null or unknown
     * columns fall back to "timestamp".
     */
    private static String validateSort(String sort) {
        // For example, "Priority" becomes "priority", while "foo" and null become "timestamp".
        if (sort == null || !ALLOWED_SORT_COLUMNS.contains(sort.toLowerCase(Locale.ENGLISH))) {
            return "timestamp";
        }
        return sort.toLowerCase(Locale.ENGLISH);
    }

    /**
     * The plain indexer page. When the sole "null" investigation was requested, it excludes every
     * event id from open investigations; otherwise nothing is excluded.
     */
    private PaginatedResponse<SecurityEventSummary> findPaginated(EventsSearchParameters parameters,
                                                                  Subject subject,
                                                                  boolean excludeEventsInInvestigationsFromResult) {
        final Set<String> excludedIds = excludeEventsInInvestigationsFromResult
                ? investigationService.allEventIdsFromOpenInvestigations()
                : Set.of();
        final var searchParams = EventsSearchParametersFactory.createForPaginationExcludingIds(parameters, excludedIds);
        final EventsSearchResult result = eventsSearchService.search(searchParams, subject);
        final List<EventDto> indexedEvents = result.events().stream().map(Event::event).toList();

        return buildPaginatedResponse(indexedEvents, parameters.page(), parameters.perPage(), result.totalEvents());
    }

    /**
     * Indexer-only category counts with nothing excluded.
     */
    public List<HistogramResult> categoryHistogramIndexer(EventsSearchParameters parameters, Subject subject) {
        final Map<String, Long> result = fromIndexer(parameters, Set.of(), subject);
        return toResult(result);
    }

    /**
     * Runs the techniques histogram over the indices of fixed event streams in the time range. It
     * uses the excluded ids, then maps each key through the tactic-name adjustment.
     */
    private Map<String, Long> fromIndexer(EventsSearchParameters parameters, Set<String> excludedEventIds, Subject subject) {
        final String filter = buildFilter(parameters);
        final ImmutableSet<String> eventStreams = ImmutableSet.of("000000000000000000000002", "000000000000000000000003");
        // Only indices that hold those streams for the requested time range are queried.
        final Set<String> indices = indexLookup.indexNamesForStreamsInTimeRange(eventStreams, parameters.timerange());
        final EventsSearchParameters searchParams = EventsSearchParametersFactory.createForPaginationExcludingIds(parameters, excludedEventIds);

        // Keys are rewritten by tacticNameAdjustment, so histogram ids arrive in the form the
        // MITRE lookups expect.
        return securityEventsAdapter.techniquesHistogram(indices, eventStreams, filter, searchParams, subject)
                .entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> tacticNameAdjustment.apply(entry.getKey()), Map.Entry::getValue));

    }

    /**
     * Builds the indexer filter string from the parameters through EventsFilterBuilder. The
     * pagination copy with excluded ids is passed separately.
     */
    private String buildFilter(final EventsSearchParameters parameters) {
        return new EventsFilterBuilder(parameters).build();
    }

    /**
     * Turns each map entry into a HistogramResult. The output follows the map's iteration order.
     */
    private List<HistogramResult> toResult(Map<String, Long> result) {
        return result.entrySet().stream()
                .map(entry -> new HistogramResult(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Builds one OR group of exact-phrase asset matches, each id escaped for Lucene. For example,
     * {"a1", "a2"} gives (associated_assets:"a1" OR associated_assets:"a2").
     */
    private String buildAssociatedAssetsQuery(Set<String> assetIds) {
        if (assetIds == null || assetIds.isEmpty()) {
            return "";
        }

        final String joinedQueries = assetIds.stream()
                .filter(id -> !org.apache.commons.lang3.StringUtils.isBlank(id))
                .map(id -> "associated_assets:\"" + MoreSearch.luceneEscape(id) + "\"")
                .collect(Collectors.joining(" OR "));

        // When every id is blank, an empty string is returned instead of an empty pair of
        // parentheses.
        if (joinedQueries.isEmpty()) {
            return "";
        }

        return "(" + joinedQueries + ")";
    }

    /**
     * Pages through stored records only. It passes along the streams the search user can load, so
     * that records are limited to those streams.
     */
    public PaginatedResponse<SecurityEventSummary> findPaginatedMongo(String searchQuery, TimeRange timeRange,
                                                                      int page, int perPage,
                                                                      String sortField, SortOrder order,
                                                                      DateTimeZone queryTimeZone,
                                                                      SearchUser searchUser) {
        // Apply stream filter to DB query in order to retrieve only events that the user has access to
        final Set<String> allowedStreams = searchUser.streams().loadAllStreams();
        final PaginatedList<SecurityEvent> paginatedList = dbEventService.findPaginatedWithStreams(searchQuery, timeRange,
                page, perPage,
                sortField, order, queryTimeZone,
                allowedStreams);

        // The stored page goes through the threat-chain response service, which builds the summary
        // items.
        return PaginatedResponse.create("security_events", threatResponseService.createPaginated(paginatedList));
    }

    /**
     * One category id with its count, as returned by the database and indexer category histograms.
     */
    public record HistogramResult(String id, Long count) {
    }

    /**
     * Category counts straight from stored records matching the query in the time range.
     */
    public List<HistogramResult> categoryHistogramMongo(String searchQuery, TimeRange timeRange, DateTimeZone queryTimeZone) {
        return dbEventService.categoryHistogram(searchQuery, timeRange, queryTimeZone).stream()
                .map(histogram -> new HistogramResult(histogram.id(), histogram.count()))
                .toList();
    }

    /**
     * Serves the {NEW}-only filter. Stored records whose status is outside the filter are excluded
     * from the indexer search, optionally together with all events of open investigations, and the
     * page is then overlaid with stored records.
     */
    public PaginatedResponse<SecurityEventSummary> findPaginatedWithNewFilter(final EventsSearchParameters parameters,
                                                                              final String mongoFilters,
                                                                              final String timeZone,
                                                                              final Subject subject,
                                                                              final Collection<SecurityEvent.Status> filteredStatus,
                                                                              final SearchUser searchUser,
                                                                              boolean excludeEventsInInvestigationsFromResult) {
        // The time-zone string is parsed as a Joda zone id inside excludedEventIds.
        final Set<String> excludedIdsFromStatus = excludedEventIds(filteredStatus, parameters.timerange(), timeZone);
        // Events from open investigations are excluded as well, which can make the exclusion query large.
        final Set<String> excludedIds = excludeEventsInInvestigationsFromResult
                ? Sets.union(excludedIdsFromStatus, investigationService.allEventIdsFromOpenInvestigations())
                : excludedIdsFromStatus;
        final var searchParams = EventsSearchParametersFactory.createForPaginationExcludingIds(parameters, excludedIds);

        final EventsSearchResult result = eventsSearchService.search(searchParams, subject);
        final List<EventDto> indexedEvents = result.events().stream().map(Event::event).toList();

        return buildPaginatedResponse(indexedEvents, parameters.page(), parameters.perPage(), result.totalEvents());
    }

    /**
     * Lists every Status constant that is not in the filter and asks the database for the ids of
     * stored records with those statuses in the range. Indexed events with a stored status outside
     * the filter are then left out.
     */
    private Set<String> excludedEventIds(final Collection<SecurityEvent.Status> filteredStatus, final TimeRange timeRange, final String timeZone) {
        final List<SecurityEvent.Status> excludedStatuses = Arrays.stream(SecurityEvent.Status.values())
                .filter(s -> !filteredStatus.contains(s))
                .toList();
        // For a filter of {NEW}, the string names every other Status constant, such as
        // INVESTIGATING and CLOSED, comma-separated inside one pair of single quotes.
        final String statusFilter = "status:'" + excludedStatuses.stream().map(Enum::name).collect(Collectors.joining(",")) + "'";

        return dbEventService.getFilteredEventIdList(statusFilter, timeRange, DateTimeZone.forID(timeZone));
    }


    /**
     * Builds the same status exclusion as excludedEventIds inline, then returns indexer category
     * counts without those ids.
     */
    public List<HistogramResult> categoryHistogramWithNewFilter(final EventsSearchParameters parameters,
                                                                final String mongoFilters,
                                                                final String timeZone,
                                                                final Subject subject,
                                                                final Collection<SecurityEvent.Status> filteredStatus) {
        final List<SecurityEvent.Status> excludedStatuses = Arrays.stream(SecurityEvent.Status.values())
                .filter(s -> !filteredStatus.contains(s))
                .toList();
        final String statusFilter = "status:'" + excludedStatuses.stream().map(Enum::name).collect(Collectors.joining(",")) + "'";

        final Set<String> excludedIds = dbEventService.getFilteredEventIdList(statusFilter, parameters.timerange(), DateTimeZone.forID(timeZone));

        final Map<String, Long> result = fromIndexer(parameters, excludedIds, subject);
        return toResult(result);
    }

    /**
     * Keeps the indexer's order and total, replacing each hit with its stored record when one
     * exists. The page's element count is the number of hits returned, while the total comes from
     * the indexer.
     */
    private PaginatedResponse<SecurityEventSummary> buildPaginatedResponse(List<EventDto> indexedEvents, int page, int perPage, long totalEvents) {
        final Set<String> indexedEventIds = indexedEvents.stream()
                .map(EventDto::id)
                .collect(Collectors.toSet());
        final Map<String, SecurityEvent> securityEvents = dbEventService.findByEventIds(indexedEventIds);

        final List<SecurityEvent> combinedEvents = indexedEvents.stream()
                .map(dto -> Optional.ofNullable(securityEvents.get(dto.id()))
                        .orElse(SecurityEvent.create(dto)))
                .collect(Collectors.toList());

        // The arguments are the items, the count on this page, the page number, the page size and
        // the grand total reported by the indexer.
        final PaginatedList<SecurityEvent> paginatedList = new PaginatedList<>(combinedEvents, combinedEvents.size(), page, perPage, totalEvents);
        return PaginatedResponse.create("security_events", threatResponseService.createPaginated(paginatedList));
    }

    // Create

    /**
     * Creates a security {@link SecurityEvent}.
     *
     * @param request The {@link CreateSecurityEventRequest}. This will include the {@link EventDto}'s id.
     * @param subject The subject
     * @return The persisted {@link SecurityEvent}.
     */
    public SecurityEvent createSecurityEvent(CreateSecurityEventRequest request, Subject subject) {
        // The event id comes from the request, so the record is tied to an existing indexed event.
        return create(request, request.eventId(), subject);
    }

    /**
     * The event must be visible to the subject in the indexer, or an IllegalArgumentException is
     * thrown. The record is saved with the request's status, notes and owner, and an open metric
     * is recorded with the event's own timestamp.
     */
    private SecurityEvent create(SecurityEventRequest request, String eventId, Subject subject) {

        final SecurityEvent.Builder builder = SecurityEvent.builder();

        final EventDto event = eventsSearchService.search(createForEvent(eventId), subject).events()
                .stream()
                .map(Event::event)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("Unable to find event with ID '%s'.", eventId)));

        builder.eventId(eventId)
                .event(event)
                .status(request.status())
                .notes(request.notes())
                .owner(request.owner());

        // Sets updatedAt and, depending on the status, openedAt or closedAt.
        setInitialDateFields(builder, request);

        // The metric is recorded with the saved record, not the builder's value.
        final SecurityEvent createdEvent = dbEventService.save(builder.build());
        metricsService.recordMetric(createdEvent, Set.of(new OpenAction(createdEvent, event.eventTimestamp())));
        return createdEvent;
    }

    /**
     * Upserts a {@link SecurityEvent} with the given {@link UpdateSecurityEventRequest}.
     *
     * @param eventId The event to upsert. This id is NOT the id of the {@link SecurityEvent}, but that of the {@link EventDto}.
     * @param request The {@link UpdateSecurityEventRequest}
     * @param subject The subject
     * @return The upserted {@link SecurityEvent}, whether it was upserted or not.
     */
    public SecurityEventUpsert upsertSecurityEvent(String eventId, UpdateSecurityEventRequest request, Subject subject, SearchUser searchUser) {
        // A missing record is created first, using this request's status. The upserted flag tells
        // a new record apart from an existing one.
        SecurityEventUpsert upsert = getOrCreate(eventId, request, subject);
        SecurityEvent existingEvent = upsert.securityEvent();

        // Checks the request against the status held before this update. It rejects moving back to
        // NEW and unknown owners.
        validateRequest(request, existingEvent);
        // A single timestamp is used both for the status change times and for the saved updatedAt.
        final DateTime now = DateTime.now(DateTimeZone.UTC);

        SecurityEvent updatedEvent = existingEvent;

        // Opened and closed times are adjusted only when the status actually changes. A freshly
        // created record already has the request's status, so its creation times stay as they are.
        if (updatedEvent.status() != request.status()) {
            updatedEvent = setStatusChangeTime(request, existingEvent, now);
        }

        // Status, owner and notes are all taken from the request, so a null owner or null notes in
        // the request overwrite the stored values.
        updatedEvent = updatedEvent.toBuilder()
                .status(request.status())
                .owner(request.owner())
                .notes(request.notes())
                .build();

        // The first-response metric receives the record as it was before the change.
        if (existingEvent.status() != request.status()) {
            metricsService.recordTimeFirstResponse(existingEvent);
        }

        // Saves and replaces the local value with the saved record, using the shared timestamp as
        // updatedAt.
        updatedEvent = dbEventService.saveWithUpdatedAt(updatedEvent, now);

        boolean isNew = upsert.upserted();
        // A record created by this call counts as changed even though its status already equals
        // the request's status.
        boolean isNewOrStatusChanged = !Objects.equals(existingEvent.status(), updatedEvent.status()) || isNew;
        // Closing actions run only on entry into CLOSED or FALSE_POSITIVE. Saving a record that is
        // already closed again does not re-run the close handler.
        if (isNewOrStatusChanged && List.of(SecurityEvent.Status.CLOSED, SecurityEvent.Status.FALSE_POSITIVE).contains(updatedEvent.status())) {
            metricsService.recordMetric(updatedEvent, Set.of(new CloseAction(updatedEvent)));
            closeHandler.handleClose(updatedEvent, searchUser);
        }

        return new SecurityEventUpsert(updatedEvent, upsert.upserted());
    }

    /**
     * Sets one owner on each listed event through the shared bulk path.
     */
    public void setOwners(Collection<String> eventIds, String owner, Subject subject, SearchUser searchUser) {
        bulkUpdate(eventIds, subject, searchUser, (builder) -> builder.owner(owner));
    }

    /**
     * Sets one status on each listed event. Each event's current status must allow the move, or
     * the whole batch throws.
     */
    public void setStatus(Collection<String> eventIds, SecurityEvent.Status status, Subject subject, SearchUser searchUser) {
        bulkUpdate(eventIds, subject, searchUser, (builder) -> builder.status(status));
    }

    /**
     * Returns the union of event ids from the given investigations. Investigations that come back
     * null and events without an id are skipped.
     */
    public Set<String> getEventIdsForInvestigation(Collection<String> investigationIds, SecurityEvent.Status status, Subject subject, SearchUser searchUser) {

        final Set<String> eventIds = investigationIds.stream()
                // Retrieve the investigations.
                .map((investigationId) -> {
                  return  investigationService.getInvestigation(investigationId, subject, searchUser, true);
                })
                // Skip investigations that could not be found.
                .filter(Objects::nonNull)
                // Flatten each investigation to a list of OpenSearch events.
                .flatMap((investigation) -> {
                    return investigation.events().stream();
                })
                // Only use EventDto#id as data.
                .map(EventDto::id)
                // Avoid NPEs from potential NULL event IDs
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        return eventIds;

    }

    /**
     * Applies the builder's addNotes to each event's current notes.
     */
    public void addNotes(Collection<String> eventIds, String notes, Subject subject, SearchUser searchUser) {
        bulkUpdate(eventIds, subject, searchUser, (builder) -> builder.addNotes(notes));
    }

    /**
     * Each request is built and validated for every id before any upsert runs, so one invalid id
     * throws before updates are applied. Records created by getOrCreateDefault during that first
     * pass are already saved by then.
     */
    public void bulkUpdate(Collection<String> eventIds, Subject subject, SearchUser searchUser, Function<UpdateSecurityEventRequest.Builder, UpdateSecurityEventRequest.Builder> updateFunction) {
        Map<String, UpdateSecurityEventRequest> requests = eventIds.stream()
                .collect(Collectors.toMap(eventId -> eventId, eventId -> {
                    // Creates a default record for an event without one, so the request below can
                    // start from stored values.
                    SecurityEventUpsert event = getOrCreateDefault(eventId, subject);

                    // The request starts with the record's current notes, status and owner, so the
                    // update function changes just one field and keeps the rest.
                    UpdateSecurityEventRequest request = updateFunction.apply(
                            UpdateSecurityEventRequest.builder()
                                    .notes(event.securityEvent().notes())
                                    .status(event.securityEvent().status())
                                    .owner(event.securityEvent().owner())
                    ).build();

                    validateRequest(request, event.securityEvent());

                    return request;
                }));

        // upsertSecurityEvent looks the record up again. Records created in the first pass are
        // therefore found as existing and reported with upserted false.
        requests.forEach((key, value) -> upsertSecurityEvent(key, value, subject, searchUser));
    }

    /**
     * Saves the record returned by addActionTaken, not the argument itself.
     */
    public void addActionTaken(SecurityEvent event, ActionTaken actionTaken) {
        dbEventService.save(event.addActionTaken(actionTaken));
    }

    /**
     * Uses an empty update request, so a newly created record gets the builder's default status,
     * owner and notes.
     */
    public SecurityEventUpsert getOrCreateDefault(String eventId, Subject subject) {
        return getOrCreate(eventId, UpdateSecurityEventRequest.builder().build(), subject);
    }

    /**
     * Returns the stored record with upserted false. When there is no stored record, it creates
     * one from the indexed event and returns it with upserted true.
     */
    public SecurityEventUpsert getOrCreate(String eventId, UpdateSecurityEventRequest request, Subject subject) {
        final Optional<SecurityEvent> optionalSecurityEvent = dbEventService.getByEventId(eventId);
        return optionalSecurityEvent.map(securityEvent -> new SecurityEventUpsert(securityEvent, false))
                .orElseGet(() -> new SecurityEventUpsert(create(request, eventId, subject), true));
    }


    /**
     * Validates a {@link UpdateSecurityEventRequest} to be valid within the rules we would like to enforce.
     *
     * @param request The incoming request.
     */
    private void validateRequest(UpdateSecurityEventRequest request, SecurityEvent event) {
        // Once a record has left NEW, the request may neither set NEW nor omit the status. For
        // example, moving INVESTIGATING to NEW throws, while moving NEW to CLOSED passes.
        if (event.status() != null &&
                !event.status().equals(SecurityEvent.Status.NEW) &&
                (request.status() == null || request.status().equals(SecurityEvent.Status.NEW))) {
            throw new IllegalArgumentException(StringUtils.f("Cannot reset a '%s' event status to '%s'",
                    event.status(), request.status()));
        }

        // A non-null owner must resolve to either a user or a team. Otherwise the request is
        // rejected.
        if (request.owner() != null && userService.loadById(request.owner()) == null && teamsService.get(request.owner()).isEmpty()) {
            throw new IllegalArgumentException(StringUtils.f("Cannot find user/team with ID '%s' to set as owner", request.owner()));
        }
    }

    /**
     * Returns the record with openedAt and closedAt adjusted for the status move. A null requested
     * status returns it unchanged.
     */
    private SecurityEvent setStatusChangeTime(UpdateSecurityEventRequest request, SecurityEvent event, DateTime now) {
        if (request.status() == null) {
            return event;
        }
        final SecurityEvent.Builder builder = event.toBuilder();

        // From INVESTIGATING to CLOSED or FALSE_POSITIVE sets closedAt, and from CLOSED or
        // FALSE_POSITIVE back to INVESTIGATING clears it. Moves such as CLOSED to FALSE_POSITIVE
        // keep both times.
        if (event.status() != null && !event.status().equals(SecurityEvent.Status.NEW)) {
            if (event.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                if (request.status().equals(SecurityEvent.Status.CLOSED) || request.status().equals(SecurityEvent.Status.FALSE_POSITIVE)) {
                    builder.closedAt(now);
                }
            } else if ((event.status().equals(SecurityEvent.Status.CLOSED) || event.status().equals(SecurityEvent.Status.FALSE_POSITIVE)) &&
                    request.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                builder.closedAt(null);
            }
        } else {
            // From NEW, or from no status, a move to INVESTIGATING sets openedAt. A move to any
            // other status except NEW sets closedAt.
            if (request.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                builder.openedAt(now);
            } else if (!request.status().equals(SecurityEvent.Status.NEW)) {
                builder.closedAt(now);
            }
        }

        return builder.build();
    }

    /**
     * Date fields for a newly created record, stamped with the creation time.
     */
    private void setInitialDateFields(SecurityEvent.Builder builder, SecurityEventRequest request) {
        final var now = DateTime.now(DateTimeZone.UTC);
        builder.updatedAt(now);

        // NEW and INVESTIGATING set openedAt, while FALSE_POSITIVE and CLOSED set closedAt. Any
        // other constant sets only updatedAt.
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

    /**
     * Retrieves filter options based on specific fields.
     *
     * @param request The search request
     * @param searchUser The search user
     * @return Filter options
     */
    public SecurityEventFilterOptions filterOptions(SecurityEventFilterOptionsRequest request, SearchUser searchUser) {
        final List<String> fields = request.fields();
        // Removing the entry changes the request's own field list, so the database lookup never
        // gets "event_definition_id" and the later contains checks read the same list. The boolean
        // records whether it had been requested.
        final boolean eventDefinitionIdsRequested = fields.remove("event_definition_id");
        SecurityEventFilterOptions filterOptions = dbEventService.distinctFieldValues(fields, request.timerange(), searchUser.getUser().getTimeZone());

        // When the database returns nothing, each requested field gets an empty set and each
        // unrequested field stays null. Event definition ids always start as an empty set.
        if (filterOptions == null) {
            filterOptions = new SecurityEventFilterOptions(
                    null,
                    fields.contains("owner") ? Set.of() : null,
                    Set.of(),
                    fields.contains("event_definition_type") ? Set.of() : null,
                    fields.contains("status") ? Set.of() : null,
                    fields.contains("associated_assets") ? Set.of() : null);
        }

        // Add the event definition ids from the indexer and keep only owners visible to the user
        if (eventDefinitionIdsRequested) {
            // Event definition ids come only from the indexer aggregation over the last
            // request.timerange() seconds, measured in the user's zone or UTC.
            Set<String> opensearchEventDefinitionIds = Set.of();
            try {
                final DateTimeZone tz = Optional.ofNullable(searchUser.getUser().getTimeZone()).orElse(DateTimeZone.UTC);
                opensearchEventDefinitionIds = eventDefinitionAggregator.aggregate(searchUser,
                        DateTime.now(tz).minusSeconds(request.timerange()),
                        "event_definition_id");
            } catch (MissingStreamPermissionException e) {
                // A user without access to the event stream gets an empty id set instead of an
                // error.
                LOG.debug("The current user does not have access to Event stream, so no event definition IDs will be returned.", e);
            }

            // Keeps only the stored owners that are among the users visible to this user. This
            // narrowing happens only when event definition ids were requested.
            final Set<String> ownerIds = Optional.ofNullable(filterOptions.owner()).orElse(Set.of());
            Set<String> visibleUserIds = permissionsService.streamVisibleUsers(null, searchUser.getUser())
                .map(SimpleUserDto::id)
                .filter(ownerIds::contains)
                .collect(Collectors.toSet());

            filterOptions = new SecurityEventFilterOptions(
                    filterOptions.id(),
                    visibleUserIds,
                    opensearchEventDefinitionIds,
                    filterOptions.eventDefinitionType(),
                    filterOptions.status(),
                    filterOptions.associatedAssets());
            
        }

        // Add the event definition types from the indexer
        if (request.fields().contains("event_definition_type")) {
            // Definition types found in the indexer are merged into the stored types for the same
            // window, and the merged set has no duplicates.
            Set<String> opensearchEventDefinitionTypes = Set.of();
            try {
                final DateTimeZone tz = Optional.ofNullable(searchUser.getUser().getTimeZone()).orElse(DateTimeZone.UTC);
                opensearchEventDefinitionTypes = eventDefinitionAggregator.aggregate(searchUser,
                        DateTime.now(tz).minusSeconds(request.timerange()),
                        "event_definition_type");
            } catch (MissingStreamPermissionException e) {
                LOG.debug("The current user does not have access to Event stream, so no event definition IDs will be returned.", e);
            }

            Set<String> allEventDefinitionTypes = new HashSet<>(filterOptions.eventDefinitionType());
            allEventDefinitionTypes.addAll(opensearchEventDefinitionTypes);

            filterOptions = new SecurityEventFilterOptions(
                    filterOptions.id(),
                    filterOptions.owner(),
                    filterOptions.eventDefinitionId(),
                    allEventDefinitionTypes,
                    filterOptions.status(),
                    filterOptions.associatedAssets());
        }

        // Add associated assets from the indexer
        if (request.fields().contains("associated_assets") && searchUser.isPermitted("asset:read")) {
            // Assets are merged in only for users with asset:read. For anyone else the stored
            // asset values stay as they are.
            Set<String> opensearchAssociatedAssets = Set.of();
            try {
                final DateTimeZone tz = Optional.ofNullable(searchUser.getUser().getTimeZone()).orElse(DateTimeZone.UTC);
                opensearchAssociatedAssets = eventDefinitionAggregator.aggregate(searchUser,
                        DateTime.now(tz).minusSeconds(request.timerange()),
                        "associated_assets");
            } catch (MissingStreamPermissionException e) {
                LOG.debug("The current user does not have access to Event stream, so no associated assets will be returned.", e);
            }

            // A null stored asset set is treated as empty before the indexer values are added.
            Set<String> allAssociatedAssets = new HashSet<>(Optional.ofNullable(filterOptions.associatedAssets()).orElse(Set.of()));
            allAssociatedAssets.addAll(opensearchAssociatedAssets);

            filterOptions = new SecurityEventFilterOptions(
                    filterOptions.id(),
                    filterOptions.owner(),
                    filterOptions.eventDefinitionId(),
                    filterOptions.eventDefinitionType(),
                    filterOptions.status(),
                    allAssociatedAssets);
        }

        return filterOptions;
    }

    /**
     * Resolves each id from stored records first, then from a single indexer search for the rest,
     * and attaches investigations when permitted. Ids found nowhere are left out.
     */
    public List<SecurityEventResponse> getSecurityEvents(Collection<String> eventIds, Subject subject) {
        final Map<String, SecurityEvent> securityEvents = dbEventService.findByEventIds(eventIds);
        // Only the ids without a stored record go to the indexer, and the search is skipped when
        // there are none.
        final Set<String> missingEvents = Sets.difference(new HashSet<>(eventIds), securityEvents.keySet());
        final Map<String, SecurityEvent> searchEvents = missingEvents.isEmpty() ? Map.of() : eventsSearchService.search(createForEvents(missingEvents), subject)
                .events()
                .stream()
                .map(Event::event)
                .map(SecurityEvent::create)
                .collect(Collectors.toMap(SecurityEvent::eventId, event -> event));

        final Map<String, Set<InvestigationListItem>> investigations = subject.isPermitted("investigations:read")
                ? investigationListItemService.getInvestigationsForEvents(eventIds)
                : Map.of();

        // The output follows the order of the input ids, not the order of the database or the
        // search results.
        final List<SecurityEvent> events = eventIds.stream()
                .flatMap(eventId -> Optional.ofNullable(
                        securityEvents.containsKey(eventId) ? securityEvents.get(eventId) : searchEvents.get(eventId)
                ).stream())
                .toList();

        return events.stream().map(event -> SecurityEventResponse.create(
                event,
                threatResponseService.partOfDetectionChain(event.event()),
                investigations.getOrDefault(event.eventId(), Set.of()))).toList();
    }

    /**
     * Like getSecurityEvents, but each unresolved id gets a placeholder response. The output
     * therefore has one entry per input id, in input order.
     */
    public List<SecurityEventResponse> getSecurityEventsWithPlaceholdersForMissingOnes(Collection<String> eventIds, Subject subject) {
        final Map<String, SecurityEvent> securityEvents = dbEventService.findByEventIds(eventIds);
        final Set<String> missingEvents = Sets.difference(new HashSet<>(eventIds), securityEvents.keySet());
        final Map<String, SecurityEvent> searchEvents = missingEvents.isEmpty() ? Map.of() : eventsSearchService.search(createForEvents(missingEvents), subject)
                .events()
                .stream()
                .map(Event::event)
                .map(SecurityEvent::create)
                .collect(Collectors.toMap(SecurityEvent::eventId, event -> event));

        final Map<String, Set<InvestigationListItem>> investigations = subject.isPermitted("investigations:read")
                ? investigationListItemService.getInvestigationsForEvents(eventIds)
                : Map.of();

        List<SecurityEventResponse> results = new ArrayList<>();

        for (String eventId : eventIds) {
            // A stored record wins over an indexer hit for the same id.
            var event = securityEvents.containsKey(eventId) ? securityEvents.get(eventId) : searchEvents.get(eventId);
            if (event != null) {
                results.add(SecurityEventResponse.create(
                        event,
                        threatResponseService.partOfDetectionChain(event.event()),
                        investigations.getOrDefault(event.eventId(), Set.of())));
            } else {
                results.add(createMissingSecurityEventResponse(eventId));
            }
        }
        return results;
    }

    /**
     * The placeholder carries only the event id, with null fields, a false flag and no
     * investigations.
     */
    private SecurityEventResponse createMissingSecurityEventResponse(String eventId) {
        return new SecurityEventResponse(eventId, null, null, null, null, null, false, Set.of());
    }
}
