/*
 * Runs event searches over the default events stream for a given set of event IDs, either
 * aggregating the matches into metrics per event definition or fetching them as EventDto objects.
 * aggregateProcedures builds one query holding two pivots, one computing count, time span and risk
 * statistics per definition and the other listing event IDs per definition, and executeDualPivot
 * merges the two results by definition ID. fetchEvents builds a message-list query and converts
 * each hit to EventDto. Both paths wrap the caller with searchUserFactory, add that user's
 * source-stream exclusion filter to the query, time the synchronous search with one shared timer,
 * and return an empty result on a missing result, on search errors or on argument or validation
 * failures. computeMetricsFromEvents derives the same metrics in memory from events that were
 * already fetched.
 */
package org.zennoren.plugins.securityapp.investigations.procedures;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;
import jakarta.validation.ValidationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.investigations.InvestigationEventsSearchUser;
import org.zennoren.plugins.securityapp.investigations.procedures.rest.InvestigationProcedureMetrics;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.elasticsearch.ElasticsearchQueryString;
import org.zennoren.plugins.views.search.engine.SearchExecutor;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.rest.SearchJobDTO;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.Values;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Average;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Max;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Min;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class InvestigationProceduresAggregator {
    private static final Logger LOG = LoggerFactory.getLogger(InvestigationProceduresAggregator.class);
    /**
     * The same ID names the query when it is built and is used to look up its result in the job
     * DTO, so the two must stay equal.
     */
    private static final String QUERY_ID = "investigation_procedures_query";
    private static final String METRICS_PIVOT_ID = "investigation_procedures_metrics_pivot";
    private static final String EVENT_IDS_PIVOT_ID = "investigation_procedures_event_ids_pivot";
    private static final String MESSAGES_ID = "investigation_procedures_messages";
    private static final String TIMER_NAME = "investigationProceduresAggregationTime";

    /**
     * extractMetrics reads each pivot value back by this spec's id(), matched against the first
     * key element of the value, so every series in the metrics pivot needs an id that no other
     * series in that pivot shares.
     */
    private static final SeriesSpec SERIES_COUNT = Count.builder()
            .field("id")
            .build();

    private static final SeriesSpec SERIES_EARLIEST = Min.builder()
            .field("timestamp")
            .build();

    private static final SeriesSpec SERIES_LATEST = Max.builder()
            .field("timestamp")
            .build();

    private static final SeriesSpec SERIES_RISK_AVG = Average.builder()
            .field("scores.raw_risk")
            .build();

    private static final SeriesSpec SERIES_RISK_MAX = Max.builder()
            .field("scores.raw_risk")
            .build();

    private static final SeriesSpec SERIES_RISK_MIN = Min.builder()
            .field("scores.raw_risk")
            .build();

    /**
     * Count series of the event-ID pivot; its value is never read, since only the row keys of that
     * pivot are used.
     */
    private static final SeriesSpec SERIES_EVENT_ID_COUNT = Count.builder()
            .field("id")
            .build();

    private final SearchExecutor searchExecutor;
    private final ObjectMapper objectMapper;
    private final Timer aggregationTimer;
    private final InvestigationEventsSearchUser.Factory searchUserFactory;
    /**
     * Caps both pivot bucket sizes and the number of IDs placed into a query that has more than
     * one ID.
     */
    private final int invEventQueryLimit;

    @Inject
    public InvestigationProceduresAggregator(final SearchExecutor searchExecutor,
                                             final ObjectMapper objectMapper,
                                             final MetricRegistry metricRegistry,
                                             final InvestigationEventsSearchUser.Factory searchUserFactory,
                                             @Named("investigations_evidence_query_limit") final int invEventQueryLimit) {
        this.searchExecutor = searchExecutor;
        this.objectMapper = objectMapper;
        // Timer registered under the class name plus TIMER_NAME; both the aggregation path and the
        // fetch path record into it.
        this.aggregationTimer = metricRegistry.timer(MetricRegistry.name(getClass(), TIMER_NAME));
        this.searchUserFactory = searchUserFactory;
        this.invEventQueryLimit = invEventQueryLimit;
    }

    /**
     * Returns a map keyed by event definition ID, or an empty map without searching when eventIds
     * is null or empty. The caller's user is wrapped once and that wrapper both shapes the query
     * string and runs the search.
     */
    public Map<String, InvestigationProcedureMetrics> aggregateProcedures(final SearchUser searchUser, final Set<String> eventIds) {
        if (eventIds == null || eventIds.isEmpty()) {
            return Map.of();
        }
        LOG.debug("Preparing to execute investigation procedures aggregation.");
        final InvestigationEventsSearchUser elevatedUser = searchUserFactory.create(searchUser);

        // Pivot 1: aggregated metrics per event_definition_id
        final Pivot metricsPivot = Pivot.builder()
                .id(METRICS_PIVOT_ID)
                .rollup(false)
                .rowGroups(List.of(eventDefinitionBucket(invEventQueryLimit)))
                .series(List.of(SERIES_COUNT, SERIES_EARLIEST, SERIES_LATEST, SERIES_RISK_AVG, SERIES_RISK_MAX, SERIES_RISK_MIN))
                .build();

        // Pivot 2: event_definition_id + individual id → per-proc event ID lists
        final Pivot eventIdsPivot = Pivot.builder()
                .id(EVENT_IDS_PIVOT_ID)
                .rollup(false)
                .rowGroups(List.of(eventDefinitionBucket(invEventQueryLimit), eventIdBucket(invEventQueryLimit)))
                .series(List.of(SERIES_EVENT_ID_COUNT))
                .build();

        // With more than one ID, only the first invEventQueryLimit IDs in set iteration order
        // enter the query. With a limit of 500 and 800 IDs, 300 IDs are never searched.
        final String queryString = buildOrQuery("id", eventIds, elevatedUser);

        // The time range is all time because events are selected by ID, not by time.
        final Query query = Query.builder()
                .id(QUERY_ID)
                .searchTypes(Set.of(metricsPivot, eventIdsPivot))
                .query(ElasticsearchQueryString.ofNullable(queryString))
                .timerange(RelativeRange.allTime())
                .build();

        // The query declares no streams, so this gives it the default events stream.
        final Search search = Search.builder()
                .queries(ImmutableSet.of(query))
                .build()
                .addStreamsToQueriesWithoutStreams(() -> Collections.singleton(Stream.DEFAULT_EVENTS_STREAM_ID));

        return executeDualPivot(search, elevatedUser);
    }

    /**
     * Without definition IDs the query is "id:..." plus the exclusion. With them, ids {a,b} and
     * definitions {d} give "(event_definition_id:d) AND (id:(a OR b))", and the exclusion filter
     * is then appended around that whole string. Returns an empty list for null or empty eventIds
     * without searching.
     */
    public List<EventDto> fetchEvents(final SearchUser searchUser, final Set<String> eventIds, final Set<String> eventDefinitionIds) {
        if (eventIds == null || eventIds.isEmpty()) {
            return List.of();
        }
        final InvestigationEventsSearchUser elevatedUser = searchUserFactory.create(searchUser);

        final String queryString;
        if (eventDefinitionIds == null || eventDefinitionIds.isEmpty()) {
            queryString = buildOrQuery("id", eventIds, elevatedUser);
        } else {
            // These calls use the two-argument overload, so no exclusion is added to either
            // clause; it is added once, around the combined query.
            final String eventIdClause = buildOrQuery("id", eventIds);
            final String definitionClause = buildOrQuery("event_definition_id", eventDefinitionIds);
            final String baseQuery = "(" + definitionClause + ") AND (" + eventIdClause + ")";
            queryString = buildOrQuery(baseQuery, elevatedUser);
        }

        // Only the offset is set on the message list here; no page size is given by this code.
        final MessageList messageList = MessageList.builder()
                .id(MESSAGES_ID)
                .offset(0)
                .build();

        final Query query = Query.builder()
                .id(QUERY_ID)
                .searchTypes(Set.of(messageList))
                .query(ElasticsearchQueryString.ofNullable(queryString))
                .timerange(RelativeRange.allTime())
                .build();

        final Search search = Search.builder()
                .queries(ImmutableSet.of(query))
                .build()
                .addStreamsToQueriesWithoutStreams(() -> Collections.singleton(Stream.DEFAULT_EVENTS_STREAM_ID));

        return executeMessageList(search, elevatedUser);
    }

    /**
     * Package-private static helper that needs no search. Events with a null timestamp are skipped
     * for the time span, and risk comes from the "raw_risk" score. Example: risks 2.0, missing and
     * 4.0 give eventCount 3, riskAvg 3.0, riskMax 4.0 and riskMin 2.0. An empty list gives count
     * 0, unique definitions 0 and null for every other value.
     */
    static InvestigationProcedureMetrics computeMetricsFromEvents(final List<EventDto> events) {
        final List<String> eventIds = events.stream().map(EventDto::id).toList();

        DateTime earliest = null;
        DateTime latest = null;
        double riskSum = 0.0;
        Double riskMax = null;
        Double riskMin = null;
        int riskCount = 0;

        for (EventDto event : events) {
            final DateTime ts = event.eventTimestamp();
            if (ts != null) {
                if (earliest == null || ts.isBefore(earliest)) {
                    earliest = ts;
                }
                if (latest == null || ts.isAfter(latest)) {
                    latest = ts;
                }
            }
            final Double risk = event.scores() != null
                    ? event.scores().get("raw_risk")
                    : null;
            if (risk != null) {
                riskSum += risk;
                riskCount++;
                if (riskMax == null || risk > riskMax) {
                    riskMax = risk;
                }
                if (riskMin == null || risk < riskMin) {
                    riskMin = risk;
                }
            }
        }

        // The average is over events that carry a risk score, not over all events, and it is null
        // when none carry one.
        final Double riskAvg = riskCount > 0 ? riskSum / riskCount : null;
        // distinct() counts a null definition ID as one value of its own.
        final int uniqueEventDefs = (int) events.stream()
                .map(EventDto::eventDefinitionId)
                .distinct()
                .count();

        return InvestigationProcedureMetrics.fromValues(
                eventIds, events.size(), uniqueEventDefs,
                earliest, latest, riskAvg, riskMax, riskMin);
    }

    /**
     * Only executeSync is timed, because the try-with-resources closes the timer context before
     * the result is parsed. Exceptions other than IllegalArgumentException and ValidationException
     * propagate to the caller.
     */
    private Map<String, InvestigationProcedureMetrics> executeDualPivot(final Search search, final SearchUser searchUser) {
        try {
            final SearchJob searchJob;
            try (var ignored = aggregationTimer.time()) {
                searchJob = searchExecutor.executeSync(search, searchUser, ExecutionState.empty());
            }

            final SearchJobDTO searchJobDTO = SearchJobDTO.fromSearchJob(searchJob);
            // A missing result, errors on the query, or a metrics result of the wrong type each
            // end the method with an empty map, logged at error level.
            final QueryResult queryResult = searchJobDTO.results().get(QUERY_ID);

            if (queryResult == null) {
                LOG.error("Missing query result for investigation procedures aggregation.");
                return Map.of();
            }

            final Set<SearchError> errors = queryResult.errors();
            if (errors != null && !errors.isEmpty()) {
                LOG.error("An error occurred while executing investigation procedures aggregation: {}",
                        errors.stream().map(SearchError::description).collect(Collectors.joining(", ")));
                return Map.of();
            }

            // Extract metrics pivot
            final var metricsResult = queryResult.searchTypes().get(METRICS_PIVOT_ID);
            if (!(metricsResult instanceof PivotResult metricsPivot)) {
                LOG.error("Unexpected metrics pivot result type: {}", metricsResult == null ? "null" : metricsResult.getClass().getSimpleName());
                return Map.of();
            }

            // The metrics pivot fixes which definitions appear in the output and in what order.
            final Map<String, InvestigationProcedureMetrics> metricsMap = extractDefinitionMetrics(metricsPivot);

            // Extract event-IDs pivot and merge
            final var eventIdsResult = queryResult.searchTypes().get(EVENT_IDS_PIVOT_ID);
            // Each entry is rebuilt with the ID list from the second pivot. A definition that has
            // no ID rows gets an empty list, and a definition seen only in the ID pivot is
            // dropped.
            if (eventIdsResult instanceof PivotResult eventIdsPivot) {
                final Map<String, List<String>> eventIdMap = extractEventIdMapping(eventIdsPivot);
                final Map<String, InvestigationProcedureMetrics> combined = new LinkedHashMap<>();
                metricsMap.forEach((defId, metrics) -> {
                    final List<String> ids = eventIdMap.getOrDefault(defId, List.of());
                    combined.put(defId, new InvestigationProcedureMetrics(
                            ids,
                            metrics.eventCount(),
                            metrics.uniqueEventDefinitions(),
                            metrics.earliestEventAt(),
                            metrics.latestEventAt(),
                            metrics.risk()));
                });
                return combined;
            } else {
                // When the event-ID pivot is missing or of another type, the metrics already
                // extracted are discarded as well.
                LOG.error("Unexpected event IDs pivot result type: {}", eventIdsResult == null ? "null" : eventIdsResult.getClass().getSimpleName());
                return Map.of();
            }

        } catch (IllegalArgumentException | ValidationException e) {
            LOG.error("An error occurred while executing investigation procedures aggregation.", e);
            return Map.of();
        }
    }

    /**
     * Keys each row by its first key element, the event_definition_id bucket. Rows with an empty
     * key or a null first element are skipped, and a later row with the same definition ID
     * replaces an earlier one.
     */
    private static Map<String, InvestigationProcedureMetrics> extractDefinitionMetrics(final PivotResult pivotResult) {
        final Map<String, InvestigationProcedureMetrics> definitionToMetrics = new LinkedHashMap<>();
        pivotResult.rows().forEach(row -> {
            final var key = row.key();
            if (key.isEmpty()) {
                return;
            }
            final String definitionId = key.get(0);
            if (definitionId == null) {
                return;
            }
            definitionToMetrics.put(definitionId, extractMetrics(row));
        });
        return definitionToMetrics;
    }

    /**
     * Missing or non-numeric count becomes 0, and missing timestamps or risk values become null.
     * uniqueEventDefinitions is fixed at 1 because each row is one definition, and the ID list is
     * left empty for executeDualPivot to fill.
     */
    private static InvestigationProcedureMetrics extractMetrics(final PivotResult.Row row) {
        final Map<String, PivotResult.Value> valuesBySeriesId = indexValuesBySeriesId(row);

        final int eventCount = getNumberValue(valuesBySeriesId, SERIES_COUNT)
                .map(Number::intValue)
                .orElse(0);

        final DateTime earliest = getDateTimeValue(valuesBySeriesId, SERIES_EARLIEST);
        final DateTime latest = getDateTimeValue(valuesBySeriesId, SERIES_LATEST);

        final Double riskAvg = getNumberValue(valuesBySeriesId, SERIES_RISK_AVG)
                .map(Number::doubleValue)
                .orElse(null);

        final Double riskMax = getNumberValue(valuesBySeriesId, SERIES_RISK_MAX)
                .map(Number::doubleValue)
                .orElse(null);

        final Double riskMin = getNumberValue(valuesBySeriesId, SERIES_RISK_MIN)
                .map(Number::doubleValue)
                .orElse(null);

        return InvestigationProcedureMetrics.fromValues(
                List.of(), eventCount, 1,
                earliest, latest, riskAvg, riskMax, riskMin);
    }

    /**
     * Rows of the two-level pivot carry keys [definitionId, eventId], so row key ["d1","e7"]
     * appends e7 to the list for d1. Keys with fewer than two elements and rows with a null part
     * are skipped.
     */
    private static Map<String, List<String>> extractEventIdMapping(final PivotResult pivotResult) {
        final Map<String, List<String>> mapping = new LinkedHashMap<>();
        pivotResult.rows().forEach(row -> {
            final var key = row.key();
            if (key.size() < 2) {
                return;
            }
            final String definitionId = key.get(0);
            final String eventId = key.get(1);
            if (definitionId != null && eventId != null) {
                mapping.computeIfAbsent(definitionId, k -> new ArrayList<>()).add(eventId);
            }
        });
        return mapping;
    }

    /**
     * Indexes a row's values by the first element of each value key. Values with a null or empty
     * key are dropped, and on a duplicate key the later value wins.
     */
    private static Map<String, PivotResult.Value> indexValuesBySeriesId(final PivotResult.Row row) {
        final Map<String, PivotResult.Value> map = new LinkedHashMap<>();
        for (PivotResult.Value value : row.values()) {
            if (value.key() != null && !value.key().isEmpty()) {
                map.put(value.key().get(0), value);
            }
        }
        return map;
    }

    /**
     * Min and max over "timestamp" are expected as epoch milliseconds; 0 becomes 1970-01-01T00:00Z
     * in UTC. A non-numeric value is logged and yields null through the empty Optional.
     */
    private static DateTime getDateTimeValue(final Map<String, PivotResult.Value> values, final SeriesSpec series) {
        return getRawValue(values, series).map(value -> {
                    if (value instanceof Number number) {
                        return new DateTime(number.longValue(), DateTimeZone.UTC);
                    }
                    LOG.warn("Unexpected timestamp value type for series {}: {} for value: {}", series.id(), value.getClass().getName(), value);
                    return null;
                })
                .orElse(null);
    }

    /**
     * Non-numeric values are treated the same as absent ones.
     */
    private static Optional<Number> getNumberValue(final Map<String, PivotResult.Value> values, final SeriesSpec series) {
        return getRawValue(values, series)
                .filter(Number.class::isInstance)
                .map(Number.class::cast);
    }

    /**
     * An absent series and a present series with a null value both give an empty Optional.
     */
    private static Optional<Object> getRawValue(final Map<String, PivotResult.Value> values, final SeriesSpec series) {
        final PivotResult.Value value = values.get(series.id());
        if (value == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(value.value());
    }

    /**
     * Same envelope handling as executeDualPivot, with empty lists in place of empty maps. A
     * message that fails conversion to EventDto is logged and skipped, so the list can be shorter
     * than the number of hits.
     */
    private List<EventDto> executeMessageList(final Search search, final SearchUser searchUser) {
        try {
            final SearchJob searchJob;
            try (var ignored = aggregationTimer.time()) {
                searchJob = searchExecutor.executeSync(search, searchUser, ExecutionState.empty());
            }

            final SearchJobDTO searchJobDTO = SearchJobDTO.fromSearchJob(searchJob);
            final QueryResult queryResult = searchJobDTO.results().get(QUERY_ID);

            if (queryResult == null) {
                LOG.error("Missing query result for investigation events fetch.");
                return List.of();
            }

            final Set<SearchError> errors = queryResult.errors();
            if (errors != null && !errors.isEmpty()) {
                LOG.error("An error occurred while fetching investigation events: {}",
                        errors.stream().map(SearchError::description).collect(Collectors.joining(", ")));
                return List.of();
            }

            final var result = queryResult.searchTypes().get(MESSAGES_ID);
            if (result instanceof MessageList.Result messageResult) {
                final List<EventDto> events = new ArrayList<>();
                for (ResultMessageSummary summary : messageResult.messages()) {
                    try {
                        events.add(objectMapper.convertValue(summary.message(), EventDto.class));
                    } catch (IllegalArgumentException e) {
                        LOG.warn("Failed to convert message to EventDto: {}", e.getMessage());
                    }
                }
                return events;
            }
            LOG.error("Unexpected investigation events result type: {}", result == null ? "null" : result.getClass().getSimpleName());
            return List.of();
        } catch (IllegalArgumentException | ValidationException e) {
            LOG.error("An error occurred while fetching investigation events.", e);
            return List.of();
        }
    }

    /**
     * Outer bucket for both pivots. Empty values are skipped, so events without a definition ID
     * form no row.
     */
    private static Values eventDefinitionBucket(final int limit) {
        return Values.builder()
                .field("event_definition_id")
                .type("values")
                .limit(limit)
                .skipEmptyValues()
                .build();
    }

    /**
     * Inner bucket of the event-ID pivot; each event ID becomes its own row under its definition.
     */
    private static Values eventIdBucket(final int limit) {
        return Values.builder()
                .field("id")
                .type("values")
                .limit(limit)
                .skipEmptyValues()
                .build();
    }

    /**
     * An empty set gives "". One ID gives "field:value" with no limit applied. More IDs are cut to
     * invEventQueryLimit before escaping and are collected into a set, so term order is not kept.
     * Example: field id with {"a-1","b"} gives "id:(a\-1 OR b)" in either order.
     */
    String buildOrQuery(final String field, final Set<String> ids) {
        if (ids.isEmpty()) {
            return "";
        } else if (ids.size() == 1) {
            return field + ":" + escapeQueryValue(ids.iterator().next());
        }
        final Set<String> filteredIds = ids.stream()
                .limit(invEventQueryLimit)
                .map(InvestigationProceduresAggregator::escapeQueryValue)
                .collect(Collectors.toSet());
        return field + ":(" + String.join(" OR ", filteredIds) + ")";
    }

    /**
     * Prefixes each query-syntax character in the list, and any whitespace, with a backslash.
     * Example: "a b:c" becomes "a\ b\:c", and "&&" becomes "\&\&".
     */
    private static String escapeQueryValue(final String value) {
        final StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ("\\+-!():^[]\"{}~*?|&/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Takes a complete query, not a field. An empty exclusion returns the query unchanged.
     * Otherwise "id:x" with exclusion E becomes "(id:x) AND E", and the parentheses keep any OR
     * inside the query from binding to E.
     */
    private static String buildOrQuery(final String baseQuery, final InvestigationEventsSearchUser elevatedUser) {
        final String exclusion = elevatedUser.buildSourceStreamExclusionFilter();
        if (exclusion.isEmpty()) {
            return baseQuery;
        }
        return "(" + baseQuery + ") AND " + exclusion;
    }

    /**
     * Package-private shortcut that builds the ID clause and appends the user's exclusion in one
     * call.
     */
    String buildOrQuery(final String field, final Set<String> ids, final InvestigationEventsSearchUser elevatedUser) {
        return buildOrQuery(buildOrQuery(field, ids), elevatedUser);
    }
}
