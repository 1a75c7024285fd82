/*
 * Stores security events in one MongoDB collection and answers the reads and writes the security
 * app makes on them. Most read methods first pass a filter query string and a time range through
 * buildSearchQuery, which always restricts event.timestamp to the range and adds one clause per
 * parsed field. Stream-scoped variants AND an event.source_streams clause on top. Slice counts
 * flow from a $group aggregation into mapIdToTitle, which resolves ObjectId values to titles
 * through the entity title service. Two typed views share the collection: SecurityEvent for
 * documents and SecurityEventFilterOptions for the distinct-values aggregation.
 */
package org.zennoren.plugins.securityapp.events.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.BucketOptions;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UnwindOptions;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptions;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.AutoInterval;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.DateInterval;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.resources.entities.Slice;
import org.graylog2.rest.resources.system.contentpacks.titles.EntityTitleService;
import org.graylog2.rest.resources.system.contentpacks.titles.model.EntityIdentifier;
import org.graylog2.rest.resources.system.contentpacks.titles.model.EntityTitleRequest;
import org.graylog2.rest.resources.system.contentpacks.titles.model.EntityTitleResponse;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.search.SearchQueryParser.FieldValue;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.lte;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Updates.addToSet;
import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.database.utils.MongoUtils.insertedIdAsString;
import static org.graylog2.database.utils.MongoUtils.stream;
import static org.graylog2.search.SearchQueryOperators.EQUALS;
import static org.graylog2.search.SearchQueryOperators.GREATER_EQUALS;
import static org.graylog2.search.SearchQueryOperators.LESS;
import static org.graylog2.search.SearchQueryOperators.NOT_EQUALS;
import static org.graylog2.search.SearchQueryParser.DEFAULT_STRING_OPERATOR;

public class DBSecurityEventService {
    /**
     * Both collection views and every index created in the constructor point at this one
     * collection.
     */
    public static final String COLLECTION_NAME = "security_events";
    public static final String FIELD_MITRE_CATEGORY = "mitre_category";
    /**
     * Prepended to query keys, sort fields and aggregation paths whose data lives in the event
     * subdocument, so "message" is stored and queried as "event.message".
     */
    public static final String NESTED_EVENT_PREFIX = "event.";

    /**
     * Declares which keys the search parser accepts and their types; buildSearchQuery casts parsed
     * values of the DATE-typed keys to DateTime, so those types must stay DATE for the cast to
     * hold.
     */
    public static final Map<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put("message", SearchQueryField.create(NESTED_EVENT_PREFIX + "message"))
            .put("status", SearchQueryField.create("status"))
            .put("owner", SearchQueryField.create("owner"))
            .put("opened_at", SearchQueryField.create("opened_at", SearchQueryField.Type.DATE))
            .put("closed_at", SearchQueryField.create("closed_at", SearchQueryField.Type.DATE))
            .put("updated_at", SearchQueryField.create("updated_at", SearchQueryField.Type.DATE))
            .put("event_definition_id", SearchQueryField.create(NESTED_EVENT_PREFIX + "event_definition_id"))
            .put("event_definition_type", SearchQueryField.create(NESTED_EVENT_PREFIX + "event_definition_type"))
            .put("alert", SearchQueryField.create("alert", SearchQueryField.Type.BOOLEAN))
            .put("priority", SearchQueryField.create("priority", SearchQueryField.Type.LONG))
            .put(FIELD_MITRE_CATEGORY, SearchQueryField.create(FIELD_MITRE_CATEGORY))
            .put("associated_assets", SearchQueryField.create(NESTED_EVENT_PREFIX + "associated_assets"))
            .put("scores.normalized_risk", SearchQueryField.create("scores.normalized_risk", SearchQueryField.Type.DOUBLE))
            .put("event.id", SearchQueryField.create(NESTED_EVENT_PREFIX + "id"))
            .build();
    /**
     * Upper bound on documents read by getFilteredEventIdList; the other id-listing methods read
     * without a limit.
     */
    private static final int MAX_SECURITY_EVENTS_SEARCH_LIMIT = 1000;
    /**
     * Shared by the asset index, the asset status query and the $unwind stage in
     * distinctFieldValues, so all three address the same array field.
     */
    private static final String ASSOCIATED_ASSETS_PATH = "event.associated_assets";

    /**
     * Document view used for finds, writes and most aggregations.
     */
    private final MongoCollection<SecurityEvent> collection;
    /**
     * Second view of the same collection, used only to decode the single $group document built by
     * distinctFieldValues.
     */
    private final MongoCollection<SecurityEventFilterOptions> filterOptionCollection;
    /**
     * Configured to include a grand total; findPaginated and findPaginatedWithStreams set that
     * total's filter to the same query as the page.
     */
    private final MongoPaginationHelper<SecurityEvent> paginationHelper;
    private final TacticNameAdjustment tacticNameAdjustment;
    private final SearchQueryParser searchQueryParser;
    private final EntityTitleService entityTitleService;

    @Inject
    public DBSecurityEventService(MongoCollections mongoCollections,
                                  TacticNameAdjustment tacticNameAdjustment,
                                  EntityTitleService entityTitleService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SecurityEvent.class);
        this.filterOptionCollection = mongoCollections.collection(COLLECTION_NAME, SecurityEventFilterOptions.class);
        this.paginationHelper = mongoCollections.paginationHelper(collection).includeGrandTotal(true);
        this.tacticNameAdjustment = tacticNameAdjustment;
        // Built with "message" as its default field, and only keys from ALLOWED_FIELDS are
        // accepted.
        this.searchQueryParser = new SearchQueryParser("message", ALLOWED_FIELDS);
        this.entityTitleService = entityTitleService;

        // Indexes are created each time the service is constructed; MongoDB treats re-creating an
        // identical index as a no-op. The unique index on event_id is what lets getByEventId take
        // the first hit and lets findByEventIds key a map by event id without collisions, and it
        // makes inserting a second document with an existing event_id fail.
        collection.createIndex(new BasicDBObject("event_id", 1), new IndexOptions().unique(true));
        collection.createIndex(new BasicDBObject("event.timestamp", 1));
        collection.createIndex(new BasicDBObject("status", 1));
        collection.createIndex(new BasicDBObject("event.source_streams", 1));
        collection.createIndex(new BasicDBObject(ASSOCIATED_ASSETS_PATH, 1));
        collection.createIndex(new BasicDBObject("owner", 1));
    }

    /**
     * Looks up by the event_id field, not by the document _id; an empty Optional means no stored
     * document has that event id.
     */
    public Optional<SecurityEvent> getByEventId(String eventId) {
        return Optional.ofNullable(collection.find(eq("event_id", eventId)).first());
    }

    public SecurityEvent save(SecurityEvent event) {
        final SecurityEvent savedEvent;
        // A non-null id means the document already exists: replaceOne is issued without upsert, so
        // it overwrites only a document with that _id and the same instance is returned.
        if (event.id() != null) {
            collection.replaceOne(idEq(event.id()), event);
            savedEvent = event;
        } else {
            // On insert MongoDB assigns the _id; the returned event is a rebuilt copy carrying it,
            // so callers must use the return value to learn the new id.
            final String id = insertedIdAsString(collection.insertOne(event));
            savedEvent = event.toBuilder()
                    .id(id)
                    .build();
        }
        return savedEvent;
    }

    /**
     * Search for multiple events at once.
     *
     * @param eventIds Collection of event IDs to find information about.
     * @return Map where the key is the event ID and the value is the {@link SecurityEvent}.
     */
    public Map<String, SecurityEvent> findByEventIds(Collection<String> eventIds) {
        // An empty collection of ids matches nothing and yields an empty map; ids with no stored
        // event are simply absent from the result.
        final Bson query = Filters.in("event_id", eventIds);

        try (Stream<SecurityEvent> stream = stream(collection.find(query))) {
            // toMap would throw on a repeated event_id, which the unique event_id index rules out.
            return stream.collect(Collectors.toMap(SecurityEvent::eventId, Function.identity()));
        }
    }

    public void addMetricRecorded(String id, String metricId) {
        // addToSet keeps recorded_metrics free of duplicates, so recording the same metric id
        // twice leaves one entry; an unknown document id changes nothing.
        collection.findOneAndUpdate(idEq(id), addToSet("recorded_metrics", metricId));
    }

    public boolean isMetricRecorded(String id, String metricId) {
        // Equality against an array field matches when any element equals metricId, so this checks
        // membership of a value added by addMetricRecorded.
        final Bson metricExists = and(idEq(id), eq("recorded_metrics", metricId));

        return collection.find(metricExists).first() != null;
    }

    /**
     * Normalises each category to lower case with an "attack." prefix, e.g. "Execution" becomes
     * "attack.execution" and "attack.T1059" becomes "attack.t1059". A document then matches when
     * at least one entry of event.fields has a sigma_rule_tag_<digits> key and a value equal to
     * one of these strings; the comparison is exact, so stored values in other casing do not
     * match.
     */
    private Bson buildCategoriesFilter(Set<String> categories) {
        Set<String> prefixedCategories = categories.stream()
                .map(s -> s.toLowerCase(Locale.ROOT))
                .map(s -> s.startsWith("attack.") ? s : "attack." + s)
                .collect(Collectors.toSet());

        // Builds the equivalent of the following mongo shell expression:
        //     { $expr: { $gt: [ { $size: { $filter: { input: { $objectToArray: "$event.fields" }, as: "item", cond: { $and: [ ...
        //
        Document filterInput = new Document("input", new Document("$objectToArray", "$" + NESTED_EVENT_PREFIX + "fields")).append("as", "item");

        // The anchored regex accepts "sigma_rule_tag_3" or "sigma_rule_tag_12" but rejects
        // "sigma_rule_tag_" and "sigma_rule_tag_1a", so only numbered tag keys count.
        Document sizeRegexMatch = new Document("$regexMatch", new Document().append("input", "$$item.k")
                .append("regex", "^sigma_rule_tag_\\d+$"));
        // Aggregation-form $in: true when the entry's value is an element of the normalised
        // category set.
        Document sizeInList = new Document("$in", Arrays.asList("$$item.v", prefixedCategories));
        Document filterCond = new Document("$and", List.of(sizeRegexMatch, sizeInList));

        filterInput.append("cond", filterCond);
        Document sizeFilter = new Document("$size", new Document("$filter", filterInput));
        // $expr lets the aggregation expression act as a find filter; a count above zero means one
        // matching tag is enough.
        return new Document("$expr", new Document("$gt", Arrays.asList(sizeFilter, 0)));
    }

    /**
     * Sort names are mapped and then prefixed with "event.", e.g. "risk_score" sorts on
     * "event.scores.normalized_risk" and "timestamp" on "event.timestamp". The grand total uses
     * the same filter as the page, so it counts only matching events.
     */
    public PaginatedList<SecurityEvent> findPaginated(String filterQuery,
                                                      TimeRange relativeRange,
                                                      int page,
                                                      int perPage,
                                                      String sortField,
                                                      SortOrder sortOrder,
                                                      DateTimeZone queryTimeZone) {
        Bson dbQuery = buildSearchQuery(filterQuery, relativeRange, queryTimeZone);

        final Bson sort = sortOrder.toBsonSort(NESTED_EVENT_PREFIX + mapField(sortField));

        return paginationHelper
                .filter(dbQuery)
                .grandTotalFilter(dbQuery)
                .sort(sort)
                .perPage(perPage)
                .page(page);
    }

    public PaginatedList<SecurityEvent> findPaginatedWithStreams(String filterQuery,
                                                                 TimeRange relativeRange,
                                                                 int page,
                                                                 int perPage,
                                                                 String sortField,
                                                                 SortOrder sortOrder,
                                                                 DateTimeZone queryTimeZone,
                                                                 Set<String> requestedStreamIds) {
        Bson dbQuery = buildSearchQuery(filterQuery, relativeRange, queryTimeZone);
        // Narrows the search to events whose source_streams share at least one id with the
        // requested set; an empty set matches no documents and gives an empty page.
        Bson dbQueryWithStreamsFilter = and(dbQuery, in("event.source_streams", requestedStreamIds));

        final Bson sort = sortOrder.toBsonSort(NESTED_EVENT_PREFIX + mapField(sortField));

        return paginationHelper
                .filter(dbQueryWithStreamsFilter)
                .grandTotalFilter(dbQueryWithStreamsFilter)
                .sort(sort)
                .perPage(perPage)
                .page(page);
    }

    /**
     * Slice columns whose values are entity ids, mapped to the entity type sent to the title
     * service; columns absent here are returned without any title lookup.
     */
    final Map<String, String> idMappedColumns = Map.of(
            "owner", "users",
            "user", "users",
            "team", "teams",
            "associated_investigations", "investigations",
            "associated_assets", "assets"
    );

    /**
     * Sends one title request for all distinct values that look like ObjectIds, then rebuilds
     * every input slice in the original order. Slices whose value got a response take its title
     * and type; the rest get a null title and defaultType, including non-ObjectId values such as
     * plain names.
     */
    List<Slice> createSlices(List<Slice> groupByInfo, String sliceColumn, String defaultType, SearchUser searchUser) {
        List<EntityIdentifier> entityIdentifiers = groupByInfo.stream()
                .map(Slice::value)
                .distinct()
                .filter(Objects::nonNull)
                .filter(ObjectId::isValid)
                .map(x -> new EntityIdentifier(x, idMappedColumns.get(sliceColumn)))
                .toList();
        // Keyed by response id; the identifiers sent are distinct, so each id is expected once.
        Map<String, EntityTitleResponse> titles = entityTitleService.getTitles(new EntityTitleRequest(entityIdentifiers), searchUser).entities()
                .stream()
                .collect(Collectors.toMap(
                        EntityTitleResponse::id,
                        Function.identity()
                ));

        return groupByInfo.stream()
                .map(g -> {
                    var value = g.value();
                    // id here holds the resolved title, or null when the value had no response.
                    String id = titles.get(value) != null ? titles.get(value).title() : null;
                    Integer count = g.count();
                    Map<String, Object> meta = titles.get(value) != null ?
                            Map.of("type", titles.get(value).type()) :
                            Map.of("type", defaultType);
                    return new Slice(value, id, count, meta);
                })
                .toList();
    }

    /**
     * Filters and maps identifiers from group by information based on the given entity type.
     * This method processes the input list by extracting distinct, non-null values that represent
     * valid ObjectIds, then transforms them into {@link EntityIdentifier} objects mapped to the
     * corresponding entity type.
     * <p>
     * The filtering pipeline:
     * - Extracts values from groupByInfo
     * - Removes duplicates
     * - Filters out null entries
     * - Keeps only values that are valid ObjectIds
     * - Maps the filtered values to EntityIdentifiers using the provided entity type
     *
     * @param groupByInfo List of Slice objects containing the values to be processed
     * @param entityType The entity type to be associated with the identifiers
     * @return List of EntityIdentifier objects containing the filtered and mapped values
     */
    List<EntityIdentifier> getIdentifiers(List<Slice> groupByInfo, String entityType) {
        // entityType is a key into idMappedColumns, so "user" requests type "users" and "team"
        // requests "teams"; a key missing from that map sends a null type.
        return groupByInfo.stream()
                .map(Slice::value)
                .distinct()
                .filter(Objects::nonNull)
                .filter(ObjectId::isValid)
                .map(x -> new EntityIdentifier(x, idMappedColumns.get(entityType)))
                .toList();
    }

    /**
     * An owner value may be a user id or a team id, so the same ids are looked up twice, once as
     * users and once as teams. Each slice takes its title from the user response if present,
     * otherwise from the team response; an id found in both is shown as the user. Values found in
     * neither keep no title and get type "user".
     */
    List<Slice> enrichSlicesForOwnerColumn(List<Slice> groupByInfo, SearchUser searchUser) {
        Map<String, EntityTitleResponse> users = entityTitleService.getTitles(new EntityTitleRequest(getIdentifiers(groupByInfo, "user")), searchUser).entities()
                .stream()
                .collect(Collectors.toMap(
                        EntityTitleResponse::id,
                        Function.identity()
                ));
        Map<String, EntityTitleResponse> teams = entityTitleService.getTitles(new EntityTitleRequest(getIdentifiers(groupByInfo, "team")), searchUser).entities()
                .stream()
                .collect(Collectors.toMap(
                        EntityTitleResponse::id,
                        Function.identity()
                ));

        return groupByInfo.stream()
                .map(slice -> {
                    String id = slice.value();
                    Integer count = slice.count();
                    if (users.containsKey(id)) {
                        return new Slice(id, users.get(id).title(), count, Map.of("type", users.get(id).type()));
                    } else if (teams.containsKey(id)) {
                        return new Slice(id, teams.get(id).title(), count, Map.of("type", teams.get(id).type()));
                    }
                    return new Slice(id, count, Map.of("type", "user"));
                })
                .toList();
    }

    List<Slice> mapIdToTitle(List<Slice> groupByInfo, String sliceColumn, String defaultType, SearchUser searchUser) {
        // Columns that are not entity ids skip the title service entirely; every slice is rebuilt
        // with defaultType as its meta type.
        if (!idMappedColumns.containsKey(sliceColumn)) {
            return groupByInfo.stream()
                    .map(g -> {
                        var value = g.value();
                        Integer count = g.count();
                        Map<String, Object> meta = Map.of("type", defaultType);
                        return new Slice(value, count, meta);
                    })
                    .toList();
        }

        // "owner" needs the combined user-or-team lookup; all other id-mapped columns go through
        // createSlices with their single entity type.
        return switch (sliceColumn) {
            case "owner" -> enrichSlicesForOwnerColumn(groupByInfo, searchUser);
            default -> createSlices(groupByInfo, sliceColumn, defaultType, searchUser);
        };
    }

    /**
     * Decodes one $group output document: _id is the grouped column value and count the number of
     * matching events with that value.
     */
    record SliceGroupBy(String _id, Integer count) {
    }

    public List<Slice> findSlicesByColumnInMongoDB(String filterQuery,
                                                   TimeRange relativeRange,
                                                   DateTimeZone queryTimeZone,
                                                   Set<String> requestedStreamIds,
                                                   String sliceColumn,
                                                   String type,
                                                   boolean columnField,
                                                   SearchUser searchUser) {

        Bson dbQuery = buildSearchQuery(filterQuery, relativeRange, queryTimeZone);
        Bson query = and(dbQuery, in("event.source_streams", requestedStreamIds));
        // columnField selects a path inside the event subdocument, e.g. sliceColumn "priority"
        // groups on "$event.priority" when true and on "$priority" when false.
        String slice = "$" + (columnField ? NESTED_EVENT_PREFIX + sliceColumn : sliceColumn);

        // One output row per distinct value; documents lacking the field fall into a single group
        // whose _id is null. $group returns groups in no defined order.
        List<? extends Bson> pipeline = List.of(
                Aggregates.match(query),
                Aggregates.group(slice, Accumulators.sum("count", 1))
        );

        try (Stream<SliceGroupBy> stream = stream(collection.aggregate(pipeline, SliceGroupBy.class))) {
            // The counts are wrapped as slices without titles, then mapIdToTitle attaches titles
            // and types according to the column.
            List<Slice> groupByInfo = stream.map(g -> new Slice(g._id(), null, g.count())).toList();
            return mapIdToTitle(groupByInfo, sliceColumn, type, searchUser);
        }
    }

    /**
     * _id is the bucket's lower boundary; alerts and events count documents whose event.alert is
     * true and false respectively.
     */
    public record EventsHistogramBucket(DateTime _id, Long alerts, Long events) {
    }

    /**
     * Returns one bucket per step from the range start, in chronological order, with empty steps
     * filled with zero counts.
     */
    public List<EventsHistogramBucket> histogram(String filterQuery, TimeRange relativeRange, DateTimeZone queryTimeZone) {
        Bson query = buildSearchQuery(filterQuery, relativeRange, queryTimeZone);

        final DateInterval interval = AutoInterval.create(2).toDateInterval(relativeRange);
        // Boundaries start at the range start and step by the interval while strictly before the
        // end, e.g. from 00:00 to 03:00 in 1h steps gives 00:00, 01:00 and 02:00.
        final List<DateTime> boundaries = Stream.iterate(
                relativeRange.getFrom(),
                d -> d.isBefore(relativeRange.getTo()),
                d -> d.plus(toDuration(interval))
        ).toList();
        // The last bucket is closed by a bound past the inclusive range end.
        final List<DateTime> bucketBoundaries = new ArrayList<>(boundaries);
        // In that example the extra bound is 04:00, so the last bucket [02:00, 04:00) also holds
        // events stamped exactly 03:00, which the inclusive time range admits; the added bound is
        // always above the last start because that start is before the end.
        bucketBoundaries.add(relativeRange.getTo().plus(toDuration(interval)));
        // Catches documents outside all boundaries; filtered out of the results below
        final DateTime fallbackFuturisticBucket = new DateTime(8000, 10, 10, 12, 0, DateTimeZone.UTC);

        final List<? extends Bson> pipeline = List.of(
                Aggregates.match(query),
                Aggregates.bucket("$event.timestamp",
                        bucketBoundaries,
                        new BucketOptions()
                                .defaultBucket(fallbackFuturisticBucket)
                                .output(
                                        new BsonField("alerts", new Document("$sum", new Document("$cond",
                                                List.of(
                                                        new Document("$eq", List.of("$event.alert", true)),
                                                        1,
                                                        0
                                                )
                                        ))),
                                        new BsonField("events", new Document("$sum", new Document("$cond",
                                                List.of(
                                                        new Document("$eq", List.of("$event.alert", false)),
                                                        1,
                                                        0
                                                )
                                        )))
                                )
                )
        );

        try (Stream<EventsHistogramBucket> stream = stream(collection.aggregate(pipeline, EventsHistogramBucket.class))) {
            // Keyed by bucket start so the boundary list below can look each step up directly.
            final Map<DateTime, EventsHistogramBucket> results = stream.filter(b -> !b._id().equals(fallbackFuturisticBucket))
                    .collect(Collectors.toMap(EventsHistogramBucket::_id, Function.identity()));

            // Iterates the computed starts rather than the aggregation output, because $bucket
            // omits buckets with no documents.
            return boundaries.stream()
                    .map(startDate -> results.getOrDefault(startDate, new EventsHistogramBucket(startDate, 0L, 0L)))
                    .toList();
        }
    }

    /**
     * Converts the interval to a fixed-length duration. A week is 7 days and a month is
     * approximated as 30 days, so month steps drift from calendar months; the quantity is
     * truncated to a long, and an unknown unit throws IllegalStateException.
     */
    private org.joda.time.Duration toDuration(DateInterval interval) {
        long quantity = interval.getQuantity().longValue();
        return switch (interval.getUnit()) {
            case "ms" -> org.joda.time.Duration.millis(quantity);
            case "s" -> org.joda.time.Duration.standardSeconds(quantity);
            case "m" -> org.joda.time.Duration.standardMinutes(quantity);
            case "h" -> org.joda.time.Duration.standardHours(quantity);
            case "d" -> org.joda.time.Duration.standardDays(quantity);
            case "w" -> org.joda.time.Duration.standardDays(7 * quantity);
            case "M" -> org.joda.time.Duration.standardDays(30 * quantity);
            default -> throw new IllegalStateException("Unexpected value: " + interval.getUnit());
        };
    }

    /**
     * Binds the aggregation's _id to id; withId returns a copy with the same count so names can be
     * replaced after grouping.
     */
    public record HistogramResult(@JsonProperty("_id") String id, Long count) {
        public HistogramResult withId(String id) {
            return new HistogramResult(id, this.count);
        }
    }

    /**
     * Counts events per tactic value taken from numbered sigma tag fields. An event contributes
     * once per matching tag value, so a document tagged "attack.execution" and "attack.t1059" adds
     * one to "execution" and one to "t1059". Events with no matching tag are counted under
     * "Other". Results are sorted by raw value and then renamed in Java, so the final order
     * follows the raw names, not the adjusted ones.
     */
    public List<HistogramResult> categoryHistogram(String filterQuery,
                                                   TimeRange relativeRange,
                                                   DateTimeZone queryTimeZone) {
        final Bson query = buildSearchQuery(filterQuery, relativeRange, queryTimeZone);

        final List<Bson> pipeline = List.of(
                // Apply the filter to select the relevant documents based on the time range and other filters
                Aggregates.match(query),
                // Stage 1: Extract key-value pairs from the 'event.fields' field whose values start with 'attack.'
                Aggregates.project(
                        Projections.computed(
                                "sigma_tags",
                                doc("$filter",
                                        doc()
                                                .append("input",
                                                        doc("$map", doc()
                                                                .append("input", doc("$objectToArray", "$" + NESTED_EVENT_PREFIX + "fields"))
                                                                .append("as", "field")
                                                                .append("in", doc("k", "$$field.k")
                                                                        .append("v", "$$field.v")
                                                                )
                                                        )
                                                )
                                                .append("as", "item")
                                                .append("cond",
                                                        doc("$and", List.of(
                                                                // Condition 1: `$$item.k` matches the regex ^sigma_rule_tag_\d+$
                                                                // (keys starting with "sigma_rule_tag_" followed by one or more digits)
                                                                doc("$regexMatch", doc()
                                                                        .append("input", "$$item.k")
                                                                        .append("regex", "^sigma_rule_tag_\\d+$")
                                                                ),
                                                                // Condition 2:  `$$item.v` starts with the string "attack."
                                                                doc("$regexMatch", doc()
                                                                        .append("input", "$$item.v")
                                                                        .append("regex", "^attack\\.")
                                                                )
                                                        ))

                                        )
                                )
                        )
                ),
                // Stage 2. Build "sigma_values" from the tag values without the "attack." prefix
                Aggregates.addFields(new Field<>(
                        "sigma_values",
                                doc("$cond", List.of(
                                        // Condition: Check if "sigma_tags" contains any elements
                                        doc("$gt", List.of(doc("$size", "$sigma_tags"), 0)),
                                        doc("$map", doc()
                                                .append("input", "$sigma_tags")
                                                .append("as", "tag")
                                                .append("in", doc("$replaceOne", doc()
                                                        .append("input", "$$tag.v")
                                                        .append("find", "attack.")
                                                        .append("replacement", "")
                                                ))
                                        ),
                                  // Assign "Other" if "sigma_tags" is empty
                                        List.of("Other")
                                )))
                ),
                // Stage 3. Flatten "sigma_values" array
                Aggregates.unwind("$sigma_values"),
                // Stage 4. Group the results by "sigma_values" and count occurrences
                Aggregates.group(
                    "$sigma_values",
                    Accumulators.sum("count", 1)
                ),
                // Stage 5. Sort the results by value in ascending order
                Aggregates.sort(doc("_id", 1))
        );

        // tacticNameAdjustment runs per row after the sort; two raw values adjusting to the same
        // name stay separate rows.
        try (Stream<HistogramResult> stream = stream(collection.aggregate(pipeline, HistogramResult.class))) {
            return stream
                    .map(result -> result.withId(tacticNameAdjustment.apply(result.id())))
                    .toList();
        }
    }

    /**
     * Short builder used to keep the nested pipeline expressions readable.
     */
    private Document doc() {
        return new Document();
    }

    /**
     * Single-entry builder; nested documents are chained with append.
     */
    private Document doc(String key, Object value) {
        return new Document(key, value);
    }

    /**
     * Returns every matching event id with no limit, unlike getFilteredEventIdList.
     */
    public Set<String> findAllEventIdsWithStreams(String filterQuery, TimeRange relativeRange, DateTimeZone queryTimeZone, Set<String> requestedStreamIds) {
        Bson dbQuery = buildSearchQueryWithStreams(filterQuery, relativeRange, queryTimeZone, requestedStreamIds);

        try (Stream<SecurityEvent> stream = stream(collection.find(dbQuery))) {
            return stream.map(SecurityEvent::eventId).collect(Collectors.toSet());
        }
    }

    private Bson buildSearchQueryWithStreams(String filterQuery, TimeRange relativeRange, DateTimeZone queryTimeZone, Set<String> requestedStreamIds) {
        Bson dbQuery = buildSearchQuery(filterQuery, relativeRange, queryTimeZone);
        // The streams clause is ANDed onto the full search query; an empty stream set matches no
        // events.
        return and(dbQuery, in("event.source_streams", requestedStreamIds));
    }

    /**
     * The stream is backed by a database cursor; callers must close it, as the methods here do
     * with try-with-resources.
     */
    @MustBeClosed
    public Stream<SecurityEvent> streamAll() {
        return stream(collection.find());
    }

    private String mapField(String field) {
        // Only "risk_score" is aliased; every other sort name passes through unchanged before the
        // "event." prefix is applied.
        return field.equals("risk_score") ? "scores.normalized_risk" : field;
    }

    public Set<String> getFilteredEventIdList(String filterQuery, TimeRange relativeRange, DateTimeZone queryTimeZone) {
        Bson searchQuery = buildSearchQuery(filterQuery, relativeRange, queryTimeZone);

        // At most 1000 ids are returned and, with no sort, which matching events fill that limit
        // is not defined.
        try (Stream<SecurityEvent> stream = stream(collection.find(searchQuery).limit(MAX_SECURITY_EVENTS_SEARCH_LIMIT))) {
            return stream.map(SecurityEvent::eventId).collect(Collectors.toSet());
        }
    }

    /**
     * Turns a filter string into one ANDed Bson: the time range is always included, so an empty
     * filter still restricts by event.timestamp. Each parsed key adds one clause; values of the
     * same key are usually ORed, while normalized risk values and negated default-field values are
     * ANDed.
     */
    private Bson buildSearchQuery(String filterQuery, TimeRange relativeRange, DateTimeZone queryTimeZone) {
        SearchQuery parsedFilterQuery = searchQueryParser.parse(filterQuery);
        Map<String, Collection<FieldValue>> queryMap = parsedFilterQuery.getQueryMap().asMap();
        List<Bson> dbQueries = new ArrayList<>();

        dbQueries.add(buildTimeRangeQuery(relativeRange));

        for (Map.Entry<String, Collection<FieldValue>> queryMapEntry : queryMap.entrySet()) {
            String key = queryMapEntry.getKey();
            Collection<FieldValue> fieldValues = queryMapEntry.getValue();
            List<Bson> queries = new ArrayList<>();
            switch (key) {
                case "opened_at", "closed_at", "updated_at":
                    // Dates keep their wall-clock fields but are reinterpreted in the query zone,
                    // so a parsed midnight becomes midnight in the caller's zone, then sorted
                    // ascending.
                    List<DateTime> dates = new ArrayList<>(fieldValues.stream()
                            .map(v -> (DateTime) v.getValue())
                            .map(dt -> dt.withZoneRetainFields(queryTimeZone))
                            .sorted()
                            .toList());
                    // if two identical dates are given, add one as "less upper bound" so the returned results are within
                    // the given day. If days given are different, add one day to the second date as "less upper bound"
                    if ( dates.size() == 1 ) {
                        // One date D becomes [D, D+1 day); two dates D1 and D3 become [D1, D4),
                        // covering the whole later day. Three or more dates are left as given, so
                        // the range runs from the first to the second, exclusive.
                        dates.add(dates.get(0).plusDays(1));
                    } else if ( dates.size() == 2 ) {
                        DateTime end = dates.remove(1);
                        dates.add(end.plusDays(1));
                    }
                    queries.add(and(
                            GREATER_EQUALS.buildBson(key, dates.get(0)),
                            LESS.buildBson(key, dates.get(1))
                    ));
                    break;
                case "alert":
                    // Boolean.valueOf yields true only for "true" in any casing; every other value
                    // is treated as false. The clause targets event.alert.
                    queries.add(or(fieldValues.stream()
                            .map(v -> EQUALS.buildBson(NESTED_EVENT_PREFIX + key, Boolean.valueOf(v.getValue().toString())))
                            .toArray(Bson[]::new)
                    ));
                    break;
                case "priority":
                    // Values are parsed as base-10 integers against event.priority; a non-numeric
                    // value throws NumberFormatException.
                    queries.add(or(fieldValues.stream()
                            .map(v -> EQUALS.buildBson(NESTED_EVENT_PREFIX + key, Integer.valueOf(v.getValue().toString(), 10)))
                            .toArray(Bson[]::new)
                    ));

                    break;
                case FIELD_MITRE_CATEGORY:
                    // All category values of the query go into one set and are matched through the
                    // sigma tag expression.
                    queries.add(buildCategoriesFilter(fieldValues.stream()
                            .map(value -> value.getValue().toString())
                            .collect(Collectors.toSet())));
                    break;
                case "scores.normalized_risk":
                    // Each value matches on either the top-level or the event-nested risk path
                    // with its own operator; values are ANDed so two bounds, such as ">=50" and
                    // "<80", form a range.
                    queries.add(and(
                            fieldValues.stream()
                                    .map(v -> or(
                                            v.getOperator().buildBson(key, v.getValue()),
                                            v.getOperator().buildBson(NESTED_EVENT_PREFIX + key, v.getValue())
                                    ))
                                    .toArray(Bson[]::new)
                    ));
                    break;
                case "event_definition_id", "message":
                    // Both keys live in the event subdocument and use the parser's default string
                    // operator; several values are ORed.
                    queries.add(or(fieldValues.stream()
                            .map(v -> DEFAULT_STRING_OPERATOR.buildBson(NESTED_EVENT_PREFIX + key, v.getValue()))
                            .toArray(Bson[]::new)
                    ));
                    break;
                default:
                    // if the field should be excluded
                    if (fieldValues.stream().anyMatch(FieldValue::isNegate)) {
                        queries.add(and(fieldValues.stream()
                                .map(v -> NOT_EQUALS.buildBson(key, "null".equals(v.getValue()) ? null : v.getValue()))
                                .toArray(Bson[]::new)
                        ));
                        break;
                    }
                    // else use the default option
                    queries.add(or(fieldValues.stream()
                            .map(v -> DEFAULT_STRING_OPERATOR.buildBson(key, v.getValue()))
                            .toArray(Bson[]::new)
                    ));
                    break;
            }
            // Wraps the key's clauses in an AND; each branch above adds exactly one.
            dbQueries.add(and(queries.toArray(new Bson[0])));

        }

        return and(dbQueries.toArray(new Bson[0]));
    }

    private Bson buildTimeRangeQuery(TimeRange relativeRange) {
        // Both ends are inclusive, so events stamped exactly at the range start or end are
        // included.
        return and(
                gte("event.timestamp", relativeRange.getFrom()),
                lte("event.timestamp", relativeRange.getTo())
        );
    }

    public SecurityEvent saveWithUpdatedAt(SecurityEvent securityEvent, DateTime updatedAt) {
        // The timestamp is set on a copy before saving, so the stored document and the returned
        // event both carry it.
        return save(securityEvent.toBuilder()
                .updatedAt(updatedAt)
                .build());
    }

    public List<String> findEventIdsForNonNewStatus(TimeRange timerange) {
        // $ne also matches documents with no status field, so those are returned together with
        // every status other than NEW.
        final Bson query = and(
                buildTimeRangeQuery(timerange),
                ne("status", SecurityEvent.Status.NEW.toString())
        );

        try (Stream<SecurityEvent> stream = stream(collection.find(query))) {
            return stream.map(SecurityEvent::eventId).toList();
        }
    }

    public Set<String> findClosedEventIdsForAssets(Set<String> assetIds) {
        // $in on the asset array matches when any associated asset is in the set; an empty set
        // matches nothing and gives an empty result.
        final Bson assetsQuery = in(
                ASSOCIATED_ASSETS_PATH,
                assetIds
        );
        final Bson statusQuery = in(
                "status",
                SecurityEvent.Status.CLOSED,
                SecurityEvent.Status.FALSE_POSITIVE
        );
        final Bson query = and(assetsQuery, statusQuery);

        try (Stream<SecurityEvent> stream = stream(collection.find(query))) {
            return stream.map(SecurityEvent::eventId).collect(Collectors.toSet());
        }
    }

    /**
     * Builds one document holding, for each requested field, the set of distinct values seen in
     * events from the last timerange seconds. A null zone falls back to UTC. When no event is in
     * the window, first() returns null.
     */
    public SecurityEventFilterOptions distinctFieldValues(List<String> fields, int timerange, DateTimeZone dateTimeZone) {
        boolean fetchAssociatedAssets = fields.contains("associated_assets");
        // event_definition_id, event_definition_type and associated_assets are read from the event
        // subdocument; any other field name is read from the top level of the document.
        List<BsonField> accumulators = fields.stream().map(x -> {
            if (x.equals("event_definition_id")) {
                return Accumulators.addToSet(x, "$" + NESTED_EVENT_PREFIX + x);
            } else if (x.equals("event_definition_type")) {
                return Accumulators.addToSet(x, "$" + NESTED_EVENT_PREFIX + x);
            } else if (x.equals("associated_assets")) {
                return Accumulators.addToSet(x, "$" + NESTED_EVENT_PREFIX + x);
            } else {
                return Accumulators.addToSet(x, "$" + x);
            }
        }).toList();
        DateTimeZone tz = Optional.ofNullable(dateTimeZone).orElse(DateTimeZone.UTC);
        DateTime fromDate = DateTime.now(tz).minusSeconds(timerange);

        List<Bson> pipeline = new ArrayList<>();
        pipeline.add(Aggregates.match(gte("event.timestamp", fromDate)));
        if (fetchAssociatedAssets) {
            // Unwinding makes the asset set hold single asset ids rather than whole arrays; events
            // without assets are dropped, so when assets are requested every other field's set
            // comes only from events that have at least one asset.
            pipeline.add(Aggregates.unwind("$" + ASSOCIATED_ASSETS_PATH, new UnwindOptions().preserveNullAndEmptyArrays(false)));
        }
        // A null group key collapses all remaining documents into one, and addToSet removes the
        // duplicates created by the unwind.
        pipeline.add(Aggregates.group(null, accumulators));
        return this.filterOptionCollection.aggregate(pipeline).first();
    }
}
