package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorParameters;
import org.zennoren.events.processor.aggregation.AggregationResult;
import org.zennoren.events.processor.aggregation.AggregationSearch;
import org.zennoren.events.search.MoreSearch;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ImpossibleTravelConfig;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.Values;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Latest;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the three searches behind impossible-travel detection. Phase 1 finds users in the window
 * with their coordinates. Phase 2 finds each user's last login before the window. Phase 3 fetches
 * the raw window logins.
 */
public class ImpossibleTravelAggregationService {
    private static final Logger LOG = LoggerFactory.getLogger(ImpossibleTravelAggregationService.class);

    private static final String PREVIOUS_LOGINS_PIVOT_ID = "previous-logins";
    private static final String CURRENT_COORDS_PIVOT_ID = "current-coords";
    /** Maximum number of distinct users to return from the user pivots */
    private static final int MAX_LOOKBACK_USERS = 1000;
    /** Maximum number of distinct coordinate values per user in the Phase 1 pivot */
    private static final int MAX_COORDS_PER_USER = 100;
    /** Maximum number of logins collected per user in the current window */
    private static final int MAX_LOGINS_PER_USER = 1000;
    /** Scroll page size for Phase 3 raw message fetching */
    private static final int SCROLL_BATCH_SIZE = 500;

    private final AggregationSearch.Factory aggregationSearchFactory;
    private final MoreSearch moreSearch;

    public record GeoCoordinates(double lat, double lon) {}

    public record LoginEvent(DateTime timestamp, GeoCoordinates coordinates,
                              String city, String countryIso, String geoName) {}

    /**
     * Result of Phase 1: candidate users (iteration order is not guaranteed)
     * and their coordinate sets (used for bounding box pre-filtering).
     * If the coordinate pivot result is missing, {@code coordinatesByUser} is empty.
     */
    public record Phase1Result(Set<String> candidateUsers,
                               Map<String, List<GeoCoordinates>> coordinatesByUser,
                               Set<String> sourceStreams) {}

    @Inject
    public ImpossibleTravelAggregationService(AggregationSearch.Factory aggregationSearchFactory,
                                               MoreSearch moreSearch) {
        this.aggregationSearchFactory = aggregationSearchFactory;
        this.moreSearch = moreSearch;
    }

    /**
     * Phase 1: Run an aggregation to identify users with login events in the current window,
     * and collect all unique geo coordinates per user in a single search:
     * <ul>
     *   <li>Main aggregation: one count series per user</li>
     *   <li>{@code current-coords} pivot: for each user (up to {@link #MAX_LOOKBACK_USERS} users), collect all
     *       unique {@code source_geo_coordinates} values (up to {@link #MAX_COORDS_PER_USER} per user) for
     *       bounding box pre-filtering</li>
     * </ul>
     *
     * The returned {@link Phase1Result#candidateUsers()} is a set (iteration order is not guaranteed);
     * consumers that need stable order should sort if necessary.
     */
    public Phase1Result queryCandidateUsersWithCoordinates(
            NativeAnomalyEventProcessorConfig config,
            ImpossibleTravelConfig travelConfig,
            String userField, DateTime from, DateTime to,
            EventDefinition eventDefinition) throws EventProcessorException {

        // With rollup off and two row groups, each leaf row is keyed [user, coordinates]. At most
        // 1000 users × 100 coordinates gives up to 100,000 rows.
        final Pivot coordsPivot = Pivot.builder()
                .id(CURRENT_COORDS_PIVOT_ID)
                .rollup(false)
                .rowGroups(List.of(
                        Values.builder().limit(MAX_LOOKBACK_USERS).field(userField).build(),
                        Values.builder().limit(MAX_COORDS_PER_USER).field("source_geo_coordinates").build()))
                .series(List.of(Count.builder().id("count").build()))
                .build();

        final AggregationResult result = executeAggregation(
                config, buildQuery(travelConfig.query(), userField), userField, from, to,
                "impossible-travel-", List.of(coordsPivot), eventDefinition);

        // The main aggregation groups only by the user field, so the first key element is the user
        // value. Rows with empty keys or a null user are dropped.
        final Set<String> candidateUsers = result.keyResults().stream()
                .filter(kr -> !kr.key().isEmpty())
                .map(kr -> kr.key().getFirst())
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        final Map<String, List<GeoCoordinates>> coordinatesByUser;
        final SearchType.Result coordsResultRaw = result.additionalResults().get(CURRENT_COORDS_PIVOT_ID);
        if (coordsResultRaw instanceof PivotResult coordsResult) {
            coordinatesByUser = extractCoordinatesFromPivot(coordsResult);
            LOG.debug("Phase 1 coordinates pivot returned {} users with coords "
                        + "(candidates: {})",
                    coordinatesByUser.size(), candidateUsers.size());
        } else {
            LOG.warn("Coordinates pivot result not found for [{}], skipping bounding box pre-filter", eventDefinition.title());
            // An empty map means no user has coordinates. Callers must treat a missing user as "no
            // pre-filter data", not as "no logins".
            coordinatesByUser = Map.of();
        }

        return new Phase1Result(candidateUsers, coordinatesByUser, result.sourceStreams());
    }

    /**
     * Phase 2: Query a lookback period BEFORE the window to find each candidate user's most recent login event.
     *
     * <p>Runs a pivot aggregation with {@code rollup=false} over {@code [lookbackFrom, windowFrom]}.
     * For each user, the pivot returns the latest coordinate, timestamp and geo fields together.
     * The row-leaf values for {@code metric/source_geo_coordinates} and {@code metric/timestamp}
     * appear in the same user row.
     *
     * @return map from user value to the most recent {@link LoginEvent} before the window
     */
    public Map<String, LoginEvent> queryPreviousLogins(
            NativeAnomalyEventProcessorConfig config,
            ImpossibleTravelConfig travelConfig,
            String userField, DateTime lookbackFrom, DateTime windowFrom,
            Set<String> candidateUsers,
            EventDefinition eventDefinition) throws EventProcessorException {

        final Latest coordsSeries = Latest.builder().field("source_geo_coordinates").build();
        final Latest tsSeries = Latest.builder().field("timestamp").build();
        final Latest cityLookbackSeries = Latest.builder().field("source_geo_city").build();
        final Latest countrySeries = Latest.builder().field("source_geo_country_iso").build();
        final Latest geoNameSeries = Latest.builder().field("source_geo_name").build();
        // Each series id is its own metric name. The extractor matches value keys against
        // seriesMetricName of these same Latest instances, so both sides must use the same
        // objects.
        final Pivot previousLoginsPivot = Pivot.builder()
                .id(PREVIOUS_LOGINS_PIVOT_ID)
                .rollup(false)
                .rowGroups(List.of(Values.builder().limit(MAX_LOOKBACK_USERS).field(userField).build()))
                .series(List.of(coordsSeries.withId(seriesMetricName(coordsSeries)),
                                tsSeries.withId(seriesMetricName(tsSeries)),
                                cityLookbackSeries.withId(seriesMetricName(cityLookbackSeries)),
                                countrySeries.withId(seriesMetricName(countrySeries)),
                                geoNameSeries.withId(seriesMetricName(geoNameSeries))))
                .build();

        // The lookback range ends at windowFrom, where the current window starts. Only logins
        // before the window count as "previous".
        final AggregationResult result = executeAggregation(
                config, appendUserFilter(buildQuery(travelConfig.query(), userField), userField, candidateUsers),
                userField, lookbackFrom, windowFrom,
                "impossible-travel-lookback-", List.of(previousLoginsPivot), eventDefinition);

        final SearchType.Result pivotResultRaw = result.additionalResults().get(PREVIOUS_LOGINS_PIVOT_ID);
        if (pivotResultRaw instanceof PivotResult pivotResult) {
            // The lookback search is filtered to candidates and returns at most 1000 users.
            // Any non-candidates are dropped afterwards, and a candidate outside those 1000 simply
            // has no previous login.
            return extractPreviousLoginsFromPivot(pivotResult, candidateUsers,
                    coordsSeries, tsSeries, cityLookbackSeries, countrySeries, geoNameSeries);
        }

        LOG.warn("Previous logins pivot result not found or unexpected type for [{}]", eventDefinition.title());
        return Map.of();
    }

    /**
     * Phase 3: Fetch raw current-window events for candidate users via a scroll query,
     * keeping at most {@link #MAX_LOGINS_PER_USER} per user.
     *
     * <p>The user field filter is injected directly into the query string as a Lucene clause,
     * so the result stream only contains events for candidate users rather than all events in the window.
     * Results are grouped by user and sorted ascending by timestamp.
     *
     * @return map from user value to ordered list of {@link LoginEvent}s in the current window
     */
    public Map<String, List<LoginEvent>> queryCurrentWindowLogins(
            NativeAnomalyEventProcessorConfig config,
            ImpossibleTravelConfig travelConfig,
            String userField, DateTime windowFrom, DateTime windowTo,
            Set<String> candidateUsers) throws EventProcessorException {

        final String baseQuery = buildQuery(travelConfig.query(), userField);
        // An empty candidate set leaves the query unrestricted, so the scroll then returns every
        // matching user in the window.
        final String query = appendUserFilter(baseQuery, userField, candidateUsers);
        final AbsoluteRange timeRange = AbsoluteRange.create(windowFrom, windowTo);
        final Map<String, List<LoginEvent>> loginsByUser = new HashMap<>();

        // The callback is invoked once per page of up to 500 messages. It fills loginsByUser
        // directly, and the sort below runs only after the scroll returns.
        moreSearch.scrollQuery(query, config.streams(), config.filters(),
                Set.of(), timeRange, SCROLL_BATCH_SIZE,
                (messages, cancel) -> {
                    for (ResultMessage rm : messages) {
                        final Message msg = rm.getMessage();
                        final Object userValue = msg.getField(userField);
                        if (userValue == null) {
                            continue;
                        }
                        final String user = userValue.toString();
                        // The cap is checked before parsing. Messages whose coordinates or
                        // timestamp cannot be read never count toward it. The 1000 kept are the
                        // first received, not necessarily the earliest.
                        if (loginsByUser.getOrDefault(user, List.of()).size() >= MAX_LOGINS_PER_USER) {
                            LOG.debug("User [{}] exceeded {} logins in current window, skipping further entries", user, MAX_LOGINS_PER_USER);
                            continue;
                        }
                        final LoginEvent loginEvent = extractLoginEvent(msg);
                        if (loginEvent != null) {
                            loginsByUser.computeIfAbsent(user, k -> new ArrayList<>()).add(loginEvent);
                        }
                    }
                });

        // Sort each user's logins ascending by timestamp
        loginsByUser.values().forEach(logins -> logins.sort(Comparator.comparing(LoginEvent::timestamp)));

        return loginsByUser;
    }

    // ----- Shared aggregation runner -----

    /**
     * Builds and executes an {@link AggregationSearch} with the given {@code additionalSearchTypes}.
     * The main aggregation always groups by the user field and counts events; provide
     * {@code additionalSearchTypes} to collect coordinate or login data in the same search pass.
     */
    private AggregationResult executeAggregation(NativeAnomalyEventProcessorConfig config,
                                                  String query,
                                                  String userField, DateTime from, DateTime to,
                                                  String searchUserPrefix,
                                                  List<? extends SearchType> additionalSearchTypes,
                                                  EventDefinition eventDefinition) throws EventProcessorException {
        // Clamped to at least 1 ms, so an empty or reversed range still yields a positive window.
        // For example, from == to gives 1.
        final long searchWithinMs = Math.max(1, to.getMillis() - from.getMillis());

        final AggregationEventProcessorConfig aggregationConfig = AggregationEventProcessorConfig.builder()
                .query(query)
                .groupBy(List.of(userField))
                .streams(config.streams())
                .filters(config.filters())
                .streamCategories(config.streamCategories())
                .series(List.of(Count.builder().id("count").build()))
                .searchWithinMs(searchWithinMs)
                .executeEveryMs(config.executeEveryMs())
                .build();

        final AggregationEventProcessorParameters aggParams = AggregationEventProcessorParameters.builder()
                .timerange(AbsoluteRange.create(from, to))
                .streams(config.streams())
                .build();

        // The search user id combines the phase prefix with the definition id, e.g.
        // "impossible-travel-lookback-" + id, and all searches run in UTC.
        final AggregationSearch search = aggregationSearchFactory.create(
                aggregationConfig,
                aggParams,
                new AggregationSearch.User(searchUserPrefix + eventDefinition.id(), DateTimeZone.UTC),
                eventDefinition,
                List.copyOf(additionalSearchTypes));

        return search.doSearch();
    }

    // ----- Pivot result extractors -----

    /**
     * Extracts unique coordinate strings per user from a two-level pivot result:
     * {@code rowGroups: [Values(userField), Values(source_geo_coordinates)]}.
     * Only "leaf" rows are processed.
     */
    private Map<String, List<GeoCoordinates>> extractCoordinatesFromPivot(PivotResult pivotResult) {
        final Map<String, List<GeoCoordinates>> coordinatesByUser = new HashMap<>();
        for (PivotResult.Row row : pivotResult.rows()) {
            // Only leaf rows keyed [user, coordinates] are used. Values buckets give distinct
            // coordinates per user. A user whose coordinates all fail to parse gets no map entry.
            if (!"leaf".equals(row.source()) || row.key().size() < 2) {
                continue;
            }
            final String user = row.key().get(0);
            final String coordString = row.key().get(1);
            final GeoCoordinates coords = parseCoordinates(coordString);
            if (coords != null) {
                coordinatesByUser.computeIfAbsent(user, k -> new ArrayList<>()).add(coords);
            } else {
                LOG.debug("Failed to parse coordinates [{}] for user [{}] from pivot", coordString, user);
            }
        }
        return coordinatesByUser;
    }

    /**
     * Extracts the most recent login event (coordinates + timestamp) per candidate user from the
     * Phase 2 pivot. All metric values for a user are read from the row-leaf values of that user's row.
     * Users not in {@code candidateUsers} are skipped to bound heap allocation to candidates only.
     */
    private Map<String, LoginEvent> extractPreviousLoginsFromPivot(PivotResult pivotResult,
                                                                     Set<String> candidateUsers,
                                                                     SeriesSpec coordsSeries,
                                                                     SeriesSpec tsSeries,
                                                                     SeriesSpec cityLookbackSeries,
                                                                     SeriesSpec countrySeries,
                                                                     SeriesSpec geoNameSeries) {
        final String coordsMetric = seriesMetricName(coordsSeries);
        final String tsMetric = seriesMetricName(tsSeries);
        final String cityMetric = seriesMetricName(cityLookbackSeries);
        final String countryMetric = seriesMetricName(countrySeries);
        final String geoNameMetric = seriesMetricName(geoNameSeries);

        final Map<String, LoginEvent> result = new HashMap<>();
        for (PivotResult.Row row : pivotResult.rows()) {
            // Rows are keyed by user alone here, since this pivot has a single row group.
            if (!"leaf".equals(row.source()) || row.key().isEmpty()) {
                continue;
            }
            final String user = row.key().getFirst();
            if (!candidateUsers.contains(user)) {
                continue; // skip non-candidates to avoid unbounded heap allocation
            }
            String coordinates = null;
            Object tsValue = null;
            String city = null;
            String countryIso = null;
            String geoName = null;
            for (PivotResult.Value v : row.values()) {
                // Only per-row leaf values carry the user's latest metrics. Null values are
                // skipped, so the matching local stays null.
                if (v.value() == null || !"row-leaf".equals(v.source()) || v.key().isEmpty()) {
                    continue;
                }
                final String k = v.key().getFirst();
                if (coordsMetric.equals(k)) {
                    coordinates = v.value().toString();
                } else if (tsMetric.equals(k)) {
                    tsValue = v.value();
                } else if (cityMetric.equals(k)) {
                    city = v.value().toString();
                } else if (countryMetric.equals(k)) {
                    countryIso = v.value().toString();
                } else if (geoNameMetric.equals(k)) {
                    geoName = v.value().toString();
                }
            }
            // A previous login needs both coordinates and a timestamp. City, country and geo name
            // may stay null.
            if (coordinates != null && tsValue != null) {
                final GeoCoordinates geoCoords = parseCoordinates(coordinates);
                if (geoCoords == null) {
                    continue;
                }
                final DateTime timestamp;
                // Numeric timestamps are read as epoch milliseconds in UTC. Anything else must
                // match the Elasticsearch date format, or the user is skipped.
                if (tsValue instanceof Number n) {
                    timestamp = new DateTime(n.longValue(), DateTimeZone.UTC);
                } else {
                    try {
                        timestamp = Tools.ES_DATE_FORMAT_FORMATTER.parseDateTime(tsValue.toString());
                    } catch (Exception e) {
                        LOG.warn("Failed to parse timestamp [{}] for user [{}]", tsValue, user);
                        continue;
                    }
                }
                result.put(user, new LoginEvent(timestamp, geoCoords, city, countryIso, geoName));
            }
        }
        return result;
    }

    /**
     * Returns the canonical series metric name used as {@code values[].key[0]} in the pivot result.
     */
    private static String seriesMetricName(SeriesSpec series) {
        // Pivot value keys are "metric/" followed by the series literal. Phase 2 ids and the
        // extractor's lookups both go through this method.
        return "metric/" + series.literal();
    }

    // ----- Query building -----

    /**
     * Builds the Lucene query for a user-grouped aggregation: combines the alert-configured query
     * with a filter that requires both the coordinates field and the user field to exist.
     */
    static String buildQuery(String userQuery, String userField) {
        // Aggregations and the scroll only see events that have both coordinates and a user. For
        // userQuery "event:login" and userField "user", the result is "(event:login) AND
        // _exists_:source_geo_coordinates AND _exists_:user". Parentheses keep an OR inside the
        // user query from binding to the filter.
        final String geoFilter = StringUtils.f("_exists_:%s AND _exists_:%s",
                "source_geo_coordinates", userField);
        if (userQuery == null || userQuery.trim().isEmpty()) {
            return geoFilter;
        }
        return StringUtils.f("(%s) AND %s", userQuery.trim(), geoFilter);
    }

    /**
     * Appends a Lucene OR clause restricting results to specific user values.
     * Values are double-quoted (Lucene phrase syntax) and Lucene metacharacters are escaped
     * via {@link MoreSearch#luceneEscape(String)} to avoid query injection.
     */
    static String appendUserFilter(String baseQuery, String userField, Set<String> users) {
        if (users.isEmpty()) {
            return baseQuery;
        }
        // For users {alice, bob} the result is "(base) AND user:(\"alice\" OR \"bob\")". Clause
        // order follows set iteration and may vary between runs. Escaping and quoting keep user
        // values from being read as query syntax.
        final String orClause = users.stream()
                .map(u -> StringUtils.f("\"%s\"", MoreSearch.luceneEscape(u)))
                .collect(Collectors.joining(" OR "));
        return StringUtils.f("(%s) AND %s:(%s)", baseQuery, userField, orClause);
    }

    // ----- Utility methods -----

    static GeoCoordinates parseCoordinates(Object coordinatesValue) {
        // Expects "lat,lon" with exactly one comma and optional spaces. " 48.1, 11.5 " parses to
        // (48.1, 11.5). Null, blank, more or fewer parts, or non-numeric parts give null rather
        // than an exception.
        if (coordinatesValue == null) {
            return null;
        }
        final String coordString = coordinatesValue.toString().trim();
        if (coordString.isEmpty()) {
            return null;
        }
        final String[] parts = coordString.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            final double lat = Double.parseDouble(parts[0].trim());
            final double lon = Double.parseDouble(parts[1].trim());
            return new GeoCoordinates(lat, lon);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns null when coordinates are missing or unparseable or the timestamp is null. Such
     * messages are not kept as logins.
     */
    static LoginEvent extractLoginEvent(Message message) {
        final GeoCoordinates coordinates = parseCoordinates(
                message.getField("source_geo_coordinates"));
        if (coordinates == null) {
            return null;
        }
        final DateTime timestamp = message.getTimestamp();
        if (timestamp == null) {
            return null;
        }
        final String city = getStringField(message, "source_geo_city");
        final String countryIso = getStringField(message, "source_geo_country_iso");
        final String geoName = getStringField(message, "source_geo_name");
        return new LoginEvent(timestamp, coordinates, city, countryIso, geoName);
    }

    private static String getStringField(Message message, String fieldName) {
        final Object value = message.getField(fieldName);
        // Non-string field values are converted with toString; absent fields stay null.
        return value != null ? value.toString() : null;
    }
}
