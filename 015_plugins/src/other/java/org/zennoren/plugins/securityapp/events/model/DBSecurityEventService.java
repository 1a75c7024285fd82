/*
 * Stores security events in a MongoDB collection through the paginated base service and turns user
 * search strings into Mongo queries. The constructor builds one parser limited to ALLOWED_FIELDS
 * and makes event_id a unique index, so each event id maps to at most one document. findPaginated
 * and getFilteredEventIdList both go through buildSearchQuery, which always limits updated_at to
 * the given time range and ANDs one clause per parsed field on top. The other methods read or
 * write single documents by id, or collect event ids filtered by status, time range or associated
 * assets.
 */
package org.zennoren.plugins.securityapp.events.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Streams;
import com.mongodb.BasicDBObject;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryOperators;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.DBCursor;
import org.mongojack.DBQuery;
import org.mongojack.DBSort;
import org.mongojack.DBUpdate;

public class DBSecurityEventService extends PaginatedDbService<SecurityEvent> {
    public static final String COLLECTION_NAME = "security_events";
    /**
     * Keys the parser recognises and that queryContainsSecurityEventFields scans for; the three
     * DATE entries matter because buildSearchQuery casts their parsed values to DateTime.
     */
    public static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS =
            ImmutableMap.<String, SearchQueryField>builder()
                    .put("status", SearchQueryField.create("status"))
                    .put("owner", SearchQueryField.create("owner"))
                    .put("opened_at", SearchQueryField.create("opened_at", SearchQueryField.Type.DATE))
                    .put("closed_at", SearchQueryField.create("closed_at", SearchQueryField.Type.DATE))
                    .put("updated_at", SearchQueryField.create("updated_at", SearchQueryField.Type.DATE))
                    .build();

    /**
     * Upper bound on the ids getFilteredEventIdList returns; with more than 1000 matches the rest
     * are dropped, and no sort decides which ones are kept.
     */
    private static final int MAX_SECURITY_EVENTS_SEARCH_LIMIT = 1000;
    /**
     * Path prefix of the nested event subdocument, used by the sort mapping and by the
     * event_definition_id and alert search keys.
     */
    private static final String NESTED_EVENT_PREFIX = "event.";
    private static final String ASSOCIATED_ASSETS_PATH = "event.associated_assets";

    private final SearchQueryParser searchQueryParser;

    @Inject
    public DBSecurityEventService(MongoConnection mongoConnection, MongoJackObjectMapperProvider mapper) {
        super(mongoConnection, mapper, SecurityEvent.class, COLLECTION_NAME);

        this.searchQueryParser = new SearchQueryParser("", DBSecurityEventService.ALLOWED_FIELDS);

        // Unique index on event_id, so inserting a second document with the same event id fails in
        // the database; findByEventIds relies on this because Collectors.toMap throws
        // IllegalStateException on duplicate keys.
        this.db.createIndex(
                new BasicDBObject("event_id", 1),
                new BasicDBObject("unique", true));
    }

    /**
     * A plain substring test for "field:", so "status:open" gives true, "mystatus:x" also gives
     * true and "status : open" gives false; a null or empty query gives false.
     */
    public static boolean queryContainsSecurityEventFields(String query) {
        if (StringUtils.isEmpty(query)) {
            return false;
        }

        for (String allowedFilterField : ALLOWED_FIELDS.keySet()) {
            if (query.contains(allowedFilterField + ":")) {
                return true;
            }
        }
        return false;
    }

    public Optional<SecurityEvent> getByEventId(String eventId) {
        // Empty Optional when no document has this event id; the unique index rules out more than
        // one match.
        return Optional.ofNullable(db.findOne(DBQuery.is("event_id", eventId)));
    }

    /**
     * Ids that have no stored security event are simply absent from the returned map, so callers
     * must handle missing keys.
     */
    public Map<String, SecurityEvent> findByEventIds(Set<String> ids) {
        final DBQuery.Query query = DBQuery.in("event_id", ids);
        return streamQuery(query).collect(Collectors.toMap(SecurityEvent::eventId, Function.identity()));
    }

    public void addMetricRecorded(String id, String metricName) {
        // addToSet keeps recorded_metrics free of duplicates, so calling this twice with the same
        // name leaves one entry; id must be a valid ObjectId hex string or the ObjectId
        // constructor throws IllegalArgumentException.
        db.updateById(new ObjectId(id), new DBUpdate.Builder().addToSet("recorded_metrics", metricName));
    }

    public boolean isMetricRecorded(String id, String metricName) {
        // Mongo equality on an array field matches when any element equals metricName, so this is
        // true only after addMetricRecorded stored that name on this document.
        final DBQuery.Query metricExists = DBQuery.is("_id", new ObjectId(id))
                .and(DBQuery.is("recorded_metrics", metricName));

        try (final DBCursor<SecurityEvent> cursor = db.find(metricExists)) {
            return cursor.count() != 0;
        }
    }

    public PaginatedList<SecurityEvent> findPaginated(final String searchQuery,
                                                      final TimeRange timeRange,
                                                      final int page,
                                                      final int perPage,
                                                      final String sortField,
                                                      final String order,
                                                      final DateTimeZone queryTimeZone) {

        final DBQuery.Query dbQuery = buildSearchQuery(searchQuery, timeRange, queryTimeZone);
        final DBSort.SortBuilder sortBuilder = getSortBuilder(order, sortField);

        return findPaginatedWithQueryAndSort(dbQuery, sortBuilder, page, perPage);
    }

    @Override
    protected DBSort.SortBuilder getSortBuilder(String order, String field) {
        // Translates the API sort name to the stored path before the base class builds the sort,
        // e.g. "risk_score" becomes "event.scores.raw_risk"; other names pass through, and a null
        // field throws NullPointerException in the switch.
        field = mapField(field);

        return super.getSortBuilder(order, field);
    }

    private String mapField(String field) {
        return switch (field) {
            case "risk_score" -> NESTED_EVENT_PREFIX + "scores.raw_risk";
            default -> field;
        };
    }

    /**
     * Returns a set, so the result never has duplicates and holds at most
     * MAX_SECURITY_EVENTS_SEARCH_LIMIT ids.
     */
    public Set<String> getFilteredEventIdList(final String query, final TimeRange relativeRange, final DateTimeZone queryTimeZone) {
        final DBQuery.Query searchQuery = buildSearchQuery(query, relativeRange, queryTimeZone);

        // Cap the number of events fetched from the database.
        try (final DBCursor<SecurityEvent> cursor = db.find(searchQuery)
                .limit(MAX_SECURITY_EVENTS_SEARCH_LIMIT)) {

            // The cursor is closed when this block ends.
            return Streams.stream((Iterable<SecurityEvent>) cursor)
                    .map(SecurityEvent::eventId)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Each parsed key becomes one clause: date keys become a half-open range and other keys an OR
     * of their values; all clauses are ANDed with the updated_at time-range clause.
     */
    private DBQuery.Query buildSearchQuery(final String query, final TimeRange timeRange, final DateTimeZone queryTimeZone) {
        final SearchQuery searchQuery = searchQueryParser.parse(query);
        final Map<String, Collection<SearchQueryParser.FieldValue>> queryMap = searchQuery.getQueryMap().asMap();

        // A query with no recognised field terms matches everything within the time range.
        if (queryMap.isEmpty()) {
            return buildTimeRangeQuery(timeRange);
        }

        final List<DBQuery.Query> dbQueries = new ArrayList<>();

        dbQueries.add(buildTimeRangeQuery(timeRange));
        for (Map.Entry<String, Collection<SearchQueryParser.FieldValue>> entry : queryMap.entrySet()) {
            final String key = entry.getKey();
            final List<DBQuery.Query> queries = new ArrayList<>();

            switch (key) {
                // Special treatment for timestamp searches
                case "opened_at",
                     "closed_at",
                     "updated_at" -> {
                    // withZoneRetainFields keeps the wall-clock fields and reinterprets them in
                    // the user's zone, so midnight typed by the user means midnight in
                    // queryTimeZone rather than UTC; sorting puts the earliest value first.
                    final List<DateTime> dates = new ArrayList<>(entry.getValue().stream()
                            .map(v -> (DateTime) v.getValue())
                            .map(dt -> dt.withZoneRetainFields(queryTimeZone))
                            .sorted()
                            .toList());

                    // One value d gives the window [d, d+1 day); two values a ≤ b give [a, b+1
                    // day), so the end day is included whole; with three or more values the range
                    // is from the earliest to the second earliest value with no extra day.
                    if (dates.size() == 1) {
                        dates.add(dates.get(0).plusDays(1));
                    } else if (dates.size() == 2) {
                        final DateTime end = dates.remove(1);
                        dates.add(end.plusDays(1));
                    }

                    queries.add(DBQuery.and(
                            SearchQueryOperators.GREATER_EQUALS.buildQuery(key, dates.get(0)),
                            SearchQueryOperators.LESS.buildQuery(key, dates.get(1))
                    ));
                }
                // Prefix string fields from the nested event object with the event prefix
                case "event_definition_id",
                     "alert" -> {
                    // These keys live inside the nested event subdocument, so the prefix turns
                    // e.g. "alert" into "event.alert"; several values for one key are ORed.
                    queries.add(DBQuery.or(entry.getValue().stream()
                            .map(v -> SearchQueryParser.DEFAULT_STRING_OPERATOR.buildQuery(NESTED_EVENT_PREFIX + key, v.getValue()))
                            .toArray(DBQuery.Query[]::new)));
                }
                // Pass through default fields as-is
                default -> {
                    queries.add(DBQuery.or(entry.getValue().stream()
                            .map(v -> SearchQueryParser.DEFAULT_STRING_OPERATOR.buildQuery(key, v.getValue()))
                            .toArray(DBQuery.Query[]::new)));
                }
            }

            // Each key's clause list is ANDed, so a key constrains the result together with every
            // other key.
            dbQueries.add(DBQuery.and(queries.toArray(new DBQuery.Query[0])));
        }

        return DBQuery.and(dbQueries.toArray(new DBQuery.Query[0]));
    }

    private DBQuery.Query buildTimeRangeQuery(final TimeRange timeRange) {
        // Both ends are inclusive and always on updated_at, even when the search terms filter on
        // opened_at or closed_at.
        return DBQuery.and(
                DBQuery.greaterThanEquals("updated_at", timeRange.getFrom()),
                DBQuery.lessThanEquals("updated_at", timeRange.getTo())
        );
    }

    public SecurityEvent saveWithUpdatedAt(final SecurityEvent event, final DateTime now) {
        // Stamps updated_at before saving, so the saved event falls inside the updated_at
        // time-range filters used by the searches above.
        return save(event.toBuilder().updatedAt(now).build());
    }

    public List<String> findEventIdsForNonNewStatus(final TimeRange timerange) {
        // Matches every event updated within the range whose status differs from NEW, compared
        // against the enum's toString value.
        final DBQuery.Query query =
                DBQuery.and(
                        buildTimeRangeQuery(timerange),
                        DBQuery.notEquals("status", SecurityEvent.Status.NEW.toString())
                );

        try (final DBCursor<SecurityEvent> cursor = db.find(query)) {
            return StreamSupport.stream(cursor.spliterator(), false)
                    .map(SecurityEvent::eventId)
                    .toList();
        }
    }

    public Set<String> findClosedEventIdsForAssets(final Set<String> assetIds) {
        // An $in on the associated_assets array matches when any asset of the event is in
        // assetIds; only CLOSED and FALSE_POSITIVE statuses are returned.
        final DBQuery.Query query = DBQuery.and(
                DBQuery.in(ASSOCIATED_ASSETS_PATH, assetIds),
                DBQuery.in("status", SecurityEvent.Status.CLOSED, SecurityEvent.Status.FALSE_POSITIVE)
        );

        try (final DBCursor<SecurityEvent> cursor = db.find(query)) {
            return Streams.stream(cursor.iterator())
                    .map(SecurityEvent::eventId)
                    .collect(Collectors.toSet());
        }
    }
}
