/*
 * Extends the OpenSearch event-list search type so that, with a valid security license, event hits
 * are merged with security event records from DBSecurityEventService. Both doGenerateQueryPart and
 * doExtractResult call determineStrategy on the same EventList, so they always agree on one of
 * three strategies. In the MONGODB_IS_AUTHORITY case, query generation fetches a page of security
 * events, stores it in the query context's contextMap under the EventList and restricts OpenSearch
 * to those ids; extraction reads that entry back, so query generation must run first. In the other
 * cases, OpenSearch decides the hits, and each hit is enriched by looking up its security event.
 */
package org.zennoren.plugins.enterprise.os2.searchtypes;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.searchtype.SecurityEventAugmentation;
import org.zennoren.plugins.securityapp.events.searchtype.SecurityEventSummary;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.searchtypes.events.CommonEventSummary;
import org.zennoren.plugins.views.search.searchtypes.events.EventList;
import org.zennoren.shaded.opensearch2.org.opensearch.action.search.SearchResponse;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.BoolQueryBuilder;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.QueryBuilder;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.QueryBuilders;
import org.zennoren.shaded.opensearch2.org.opensearch.search.builder.SearchSourceBuilder;
import org.zennoren.shaded.opensearch2.org.opensearch.search.sort.FieldSortBuilder;
import org.zennoren.storage.opensearch2.views.OSGeneratedQueryContext;
import org.zennoren.storage.opensearch2.views.searchtypes.OSEventList;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.AttributeFilter;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.SortOrder;

public class OSSecurityEventList extends OSEventList {
    /**
     * Serves two purposes: it is the per-page fallback when no page is requested, and it is the
     * OpenSearch result size in the service-driven path, so that every id on a service page can
     * come back.
     */
    private static final int MAXIMUM_PAGESIZE = 10000;
    private final DBSecurityEventService securityEventService;
    private final SecurityLicenseChecker securityLicenseChecker;

    /**
     * OS_IS_AUTHORITY leaves the OpenSearch query and paging untouched; MONGODB_IS_AUTHORITY lets
     * the security event service decide membership, order and total; STATUS_NEW_STRATEGY handles a
     * lone status-new filter by excluding ids with other statuses.
     */
    private enum Strategy {
        OS_IS_AUTHORITY,
        MONGODB_IS_AUTHORITY,
        STATUS_NEW_STRATEGY,
    }

    @Inject
    public OSSecurityEventList(DBSecurityEventService securityEventService, SecurityLicenseChecker securityLicenseChecker, ObjectMapper objectMapper) {
        super(objectMapper);
        this.securityEventService = securityEventService;
        this.securityLicenseChecker = securityLicenseChecker;
    }

    @Override
    public SearchType.Result doExtractResult(Query query, EventList eventList, SearchResponse searchTypeResult, OSGeneratedQueryContext queryContext) {
        SearchType.Result genericResult = super.doExtractResult(query, eventList, searchTypeResult, queryContext);

        final var strategy = determineStrategy(eventList);
        // Without a license, the generic result is returned as is, matching doGenerateQueryPart,
        // which then builds only the generic query.
        if (!securityLicenseChecker.hasValidLicense()) {
            return genericResult;
        }

        if (genericResult instanceof EventList.Result result) {
            if (strategy.equals(Strategy.MONGODB_IS_AUTHORITY)) {
                // Collectors.toMap throws IllegalStateException if two hits share an event id.
                final var eventsMap = result.events().stream().collect(Collectors.toMap(CommonEventSummary::id, Function.identity()));
                // This is the entry that doGenerateQueryPart put for this same EventList; if that
                // phase did not run, the value is null and the stream call below fails.
                final PaginatedList<SecurityEvent> securityEvents = (PaginatedList<SecurityEvent>) queryContext.contextMap().get(eventList);

                // Order follows the service page, and security events with no matching OpenSearch
                // hit are dropped. For example, if the service returns 10 of 57 events and
                // OpenSearch finds 9 of them, the result has 9 events with a total of 57.
                List<CommonEventSummary> events = securityEvents.stream().filter(securityEvent -> eventsMap.containsKey(securityEvent.eventId())).map(securityEvent -> SecurityEventSummary.fromEventSummary(eventsMap.get(securityEvent.eventId()), securityEvent)).toList();
                return result.withEvents(events, securityEvents.pagination().total());
            } else {
                // Here OpenSearch's hits and total stand; a hit with no stored security event is
                // still returned, built via fromEvent.
                final Set<String> eventIds = result.events().stream().map(CommonEventSummary::id).collect(Collectors.toSet());
                final Map<String, SecurityEvent> securityEventsMap = securityEventService.findByEventIds(eventIds);

                List<CommonEventSummary> securityEvents = result.events().stream().map((CommonEventSummary event) -> Optional.ofNullable(securityEventsMap.get(event.id()))
                        .map(securityEvent -> SecurityEventSummary.fromEventSummary(event, securityEvent))
                        .orElseGet(() -> SecurityEventSummary.fromEvent(event))).toList();
                return result.withEvents(securityEvents, result.totalResults());
            }
        }

        throw new IllegalStateException("Result is of unexpected type: " + searchTypeResult.getClass());
    }

    @Override
    public void doGenerateQueryPart(Query query, EventList eventList, OSGeneratedQueryContext queryContext) {
        final var strategy = determineStrategy(eventList);
        if (!securityLicenseChecker.hasValidLicense()) {
            super.doGenerateQueryPart(query, eventList, queryContext);
            return;
        }

        if (strategy.equals(Strategy.MONGODB_IS_AUTHORITY)) {
            // If no page is given, the query asks for page 1 with 10000 rows, even when perPage is
            // set. If a page is given without perPage, 10 rows are used.
            final Integer page = eventList.page().orElse(1);
            final var perPage = eventList.page().isPresent() ? eventList.perPage().orElse(10) : MAXIMUM_PAGESIZE; // fallback to query everything at once if we did not get a page size
            final var sortField = eventList.sortWithDefault().field();
            final var sortDirection = eventList.sortWithDefault().direction();

            // Only filters on extended columns go to the service, as their query strings joined by
            // spaces; the remaining filters are applied to OpenSearch further down.
            final var searchQuery = eventList.attributes().stream().filter(attr -> SecurityEventAugmentation.EXTENDED_COLUMNS.contains(attr.field())).flatMap(attr -> attr.toQueryStrings().stream()).collect(Collectors.joining(" "));
            final var timerange = query.effectiveTimeRange(eventList);
            final var sortOrder = sortDirection == EventList.Direction.ASC ? SortOrder.ASCENDING : SortOrder.DESCENDING;
            final var securityEvents = securityEventService.findPaginated(searchQuery, timerange, page, perPage, sortField, sortOrder, queryContext.timezone());

            // Keyed by the EventList instance so doExtractResult can find the same page.
            queryContext.contextMap().put(eventList, securityEvents);

            final Set<String> eventIds = securityEvents.stream().map(SecurityEvent::eventId).collect(Collectors.toSet());

            final var searchSourceBuilder = queryContext.searchSourceBuilder(eventList);
            // The OpenSearch sort is fixed to the default because the final order comes from the
            // service list during extraction.
            searchSourceBuilder.sort(EventList.DEFAULT_SORT.field(), toSortOrder(EventList.DEFAULT_SORT.direction()));
            final var queryBuilder = searchSourceBuilder.query();
            final var boolQueryBuilder = getQueryBuilder(queryBuilder);
            // Restricts the hits to the ids on the current service page.
            boolQueryBuilder.filter(QueryBuilders.termsQuery("_id", eventIds));

            List<AttributeFilter> osAttributes = eventList.attributes().stream().filter(filter -> !SecurityEventAugmentation.EXTENDED_COLUMNS.contains(filter.field())).toList();
            if (!osAttributes.isEmpty()) {
                // attribute filters not handled by the security event service still have to be added to the query
                List<String> filterQueries = osAttributes.stream().flatMap(attr -> attr.toQueryStrings().stream()).toList();
                filterQueries.forEach(filterQuery -> boolQueryBuilder.filter(QueryBuilders.queryStringQuery(filterQuery)));
            }

            searchSourceBuilder.size(MAXIMUM_PAGESIZE);
        } else if (strategy.equals(Strategy.STATUS_NEW_STRATEGY)) {
            final var timerange = query.effectiveTimeRange(eventList);

            // Ids within the time range whose status is not new are excluded with must_not, so
            // remaining hits are treated as new.
            List<String> nonNewSecurityEvents = securityEventService.findEventIdsForNonNewStatus(timerange);

            final var searchSourceBuilder = queryContext.searchSourceBuilder(eventList);
            final var queryBuilder = searchSourceBuilder.query();
            final var boolQueryBuilder = getQueryBuilder(queryBuilder);
            boolQueryBuilder.mustNot(QueryBuilders.termsQuery("_id", nonNewSecurityEvents));

            // The status filter is removed so the generic query does not apply it a second time as
            // an ordinary attribute filter.
            super.doGenerateQueryPart(query, withoutStatusNewFilter(eventList), queryContext);
        } else {
            super.doGenerateQueryPart(query, eventList, queryContext);
        }
    }

    @Override
    protected FieldSortBuilder sortConfig(EventList eventList) {
        // A risk_score sort is mapped to scores.normalized_risk. unmappedType double keeps indices
        // without the field from failing, and unscored events sort first when ascending and last
        // when descending. Any other sort uses the parent configuration.
        return eventList
                .sort().filter((sort) -> sort.field().equals("risk_score"))
                .map(sort -> new FieldSortBuilder("scores.normalized_risk").order(toSortOrder(sort.direction())).unmappedType("double").missing(sort.direction().equals(EventList.Direction.ASC) ? "_first" : "_last"))
                .orElseGet( () -> super.sortConfig(eventList));
    }

    /**
     * With no extended capabilities, the result is OS. With the status-new filter: if any other
     * extended filter remains once it is removed, the result is MONGODB, otherwise STATUS_NEW. Any
     * other extended use gives MONGODB.
     */
    private Strategy determineStrategy(EventList eventList) {
        if (!SecurityEventAugmentation.usesExtendedCapabilities(eventList)) {
            return Strategy.OS_IS_AUTHORITY;
        } else if (hasStatusNewFilter(eventList)) {
            return SecurityEventAugmentation.usesExtendedCapabilities(withoutStatusNewFilter(eventList)) ? Strategy.MONGODB_IS_AUTHORITY : Strategy.STATUS_NEW_STRATEGY;
        } else {
            return Strategy.MONGODB_IS_AUTHORITY;
        }
    }

    private BoolQueryBuilder getQueryBuilder(QueryBuilder queryBuilder) {
        // The filters are added by mutating the existing bool query in place, so any other query
        // type is rejected.
        if (!(queryBuilder instanceof BoolQueryBuilder boolQueryBuilder)) {
            throw new IllegalStateException("Query builder is of unexpected type: " + queryBuilder.getClass());
        }
        return boolQueryBuilder;
    }

    private org.zennoren.shaded.opensearch2.org.opensearch.search.sort.SortOrder toSortOrder(EventList.Direction direction) {
        return switch (direction) {
            case ASC -> org.zennoren.shaded.opensearch2.org.opensearch.search.sort.SortOrder.ASC;
            case DESC -> org.zennoren.shaded.opensearch2.org.opensearch.search.sort.SortOrder.DESC;
        };
    }

    private boolean hasStatusNewFilter(EventList eventList) {
        // Uses List.contains, so only a filter equal to STATUS_NEW_FILTER counts.
        return eventList.attributes().contains(STATUS_NEW_FILTER);
    }

    private EventList withoutStatusNewFilter(EventList eventList) {
        // Builds a copy via toBuilder, leaving out every attribute filter equal to
        // STATUS_NEW_FILTER.
        return eventList.toBuilder().attributes(eventList.attributes().stream().filter(f -> !f.equals(STATUS_NEW_FILTER)).toList()).build();
    }

    /**
     * A status filter whose single value is the string form of Status.NEW.
     */
    public final static AttributeFilter STATUS_NEW_FILTER = AttributeFilter.create("status", List.of(SecurityEvent.Status.NEW.toString()));
}
