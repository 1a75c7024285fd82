/*
 * Reads and writes investigations in the MongoDB "investigations" collection. It exposes two typed
 * views of that collection: Investigation for documents and InvestigationFilterOptions for
 * aggregation output. Free-text filters from listing and export requests go through a
 * SearchQueryParser limited to a set of allowed fields, and buildSearchQuery turns the result into
 * a Bson filter. saveWithUpdatedAt and delete first refuse to touch an archived investigation. The
 * evidence helpers read a slice or a count of one array field instead of loading the whole
 * document.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.investigations.ArchivedInvestigationException;
import org.zennoren.plugins.views.search.searchtypes.Sort;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.export.MongoCollectionExportService;
import org.graylog2.database.filtering.AttributeFilter;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryOperators;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DBInvestigationService {
    public static final String COLLECTION_NAME = "investigations";

    /**
     * Selects investigations whose archived field is false; export and findOpenPaginated add
     * parsed search filters on top of it.
     */
    public static final Bson NON_ARCHIVED_QUERY = Filters.eq("archived", false);

    /**
     * Dropped from list and stream projections, so investigations returned by those paths carry no
     * summary data.
     */
    private static final List<String> EXCLUDED_STREAM_ACCESS_FIELDS = List.of("summary", "summary_updated_at");

    private final MongoCollectionExportService exportService;
    private final MongoCollection<Investigation> collection;
    private final MongoCollection<InvestigationFilterOptions> filterOptionCollection;
    private final MongoUtils<Investigation> mongoUtils;
    private final MongoPaginationHelper<Investigation> paginationHelper;
    /**
     * Upper bound on the size of the events array, checked in addEventsAtomic.
     */
    private final int evidenceAddLimit;

    /**
     * Only these keys are accepted as search fields. The two DATE fields come back from the parser
     * as DateTime values, which buildSearchQuery casts directly.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put("name", SearchQueryField.create("name"))
            .put("status", SearchQueryField.create("status"))
            .put("priority", SearchQueryField.create("priority"))
            .put("assigned_to", SearchQueryField.create("assigned_to"))
            .put("updated_at", SearchQueryField.create("updated_at", SearchQueryField.Type.DATE))
            .put("created_at", SearchQueryField.create("created_at", SearchQueryField.Type.DATE))
            .build();

    private final SearchQueryParser searchQueryParser;

    @Inject
    public DBInvestigationService(MongoCollectionExportService exportService, MongoCollections mongoCollections, @Named("investigations_evidence_add_limit") int evidenceAddLimit) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Investigation.class);
        // Second typed view of the same collection, used only to decode the group result in
        // distinctFieldValues.
        this.filterOptionCollection = mongoCollections.collection(COLLECTION_NAME, InvestigationFilterOptions.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.searchQueryParser = new SearchQueryParser("name", ALLOWED_FIELDS);
        this.exportService = exportService;
        this.evidenceAddLimit = evidenceAddLimit;
    }

    public Optional<Investigation> get(String id) {
        return mongoUtils.getById(id);
    }

    public Optional<Investigation> getWithoutFields(String id, String... excludedFields) {
            // Excluded fields are absent from the returned Investigation; an unknown id gives an
            // empty Optional.
            final Investigation investigation = collection.find(MongoUtils.idEq(id))
                    .projection(Projections.exclude(excludedFields))
                    .first();
        return Optional.ofNullable(investigation);
    }

    /**
     * Counts how many investigations reference each event id, including archived ones, by scanning
     * the whole collection. For example, "e1" listed in two investigations maps to 2.
     */
    public Map<String, Integer> slices() {
        final Map<String, Integer> results = new HashMap<>();
        collection.find()
                .spliterator()
                .forEachRemaining(investigation -> investigation.events().forEach(event -> {
                    if (results.containsKey(event)) {
                        results.put(event, results.get(event) + 1);
                    } else {
                        results.put(event, 1);
                    }
                }));

        return results;
    }

    public PaginatedList<Investigation> findPaginated(String query,
                                                      DateTimeZone queryTimeZone,
                                                      int page,
                                                      int perPage,
                                                      Bson sort,
                                                      Predicate<Investigation> filter) {
        Bson searchQuery = buildSearchQuery(query, queryTimeZone);
        // With no predicate the page comes straight from the database query; otherwise the helper
        // also applies the Java predicate to the matched investigations.
        return filter == null
                ? this.paginationHelper.filter(searchQuery)
                .sort(sort)
                .projection(Projections.exclude(EXCLUDED_STREAM_ACCESS_FIELDS))
                .perPage(perPage)
                .page(page)
                : this.paginationHelper.filter(searchQuery)
                .sort(sort)
                .projection(Projections.exclude(EXCLUDED_STREAM_ACCESS_FIELDS))
                .perPage(perPage)
                .page(page, filter);
    }

    public List<Document> export(List<String> exportedFieldNames, int limit, List<AttributeFilter> filters, List<Sort> sorts, Subject subject) {
        // Every attribute filter becomes one or more query-string terms, and these are joined with
        // spaces into a single search string that is parsed like user input in UTC.
        var filterQueryString = filters.stream()
                .flatMap(attributeFilter -> attributeFilter.toQueryStrings().stream())
                .collect(Collectors.joining(" "));

        var dbFilter = Strings.isNullOrEmpty(filterQueryString)
                ? NON_ARCHIVED_QUERY
                : Filters.and(NON_ARCHIVED_QUERY, buildSearchQuery(filterQueryString, DateTimeZone.UTC));

        return exportService.export(COLLECTION_NAME, exportedFieldNames, limit, dbFilter, sorts, subject);
    }

    public Investigation markArchived(String id, boolean archived, DateTime updatedAt) {
        // Archiving and unarchiving both set status to "Closed".
        var updates = Updates.combine(
                Updates.set("archived", archived),
                Updates.set("updated_at", updatedAt),
                Updates.set("status", "Closed"));

        // Returns the document as it is after the update, or null when no investigation has this
        // id.
        return collection.findOneAndUpdate(MongoUtils.idEq(id), updates, new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
    }

    /**
     * Mark that a metric has been recorded for this investigation
     */
    public void addMetricRecorded(String id, String metricName) {
        // addToSet keeps recorded_metrics free of duplicates, so recording the same metric twice
        // changes nothing.
        collection.findOneAndUpdate(
                MongoUtils.idEq(id),
                Updates.addToSet("recorded_metrics", metricName)
        );
    }

    /**
     * Check if a metric has been recorded for this investigation
     */
    public boolean isMetricRecorded(String id, String metricName) {
        Bson metricExists = Filters.and(
                MongoUtils.idEq(id),
                Filters.eq("recorded_metrics", metricName)
        );
        // Equality on an array field matches when any element equals metricName.
        return collection.find(metricExists).first() != null;
    }

    public void incrementAllPriorities() {
        // Only investigations with a non-null priority are bumped, and every stored priority value
        // rises by one, so 1 becomes 2.
        Bson priorityExists = Filters.and(
                Filters.exists("priority", true),
                Filters.ne("priority", null)
        );
        collection.updateMany(priorityExists, Updates.inc("priority", 1));
    }

    /**
     * Atomically add events only if investigation is open and under limit
     */
    public void addEventsAtomic(String investigationId, Collection<String> eventIds) {
        // Returning early skips an update that would only refresh updated_at.
        if (eventIds == null || eventIds.isEmpty()) {
            return;
        }

        // The server evaluates every condition and applies the update in one operation on one
        // document, so a concurrent add cannot slip in between the check and the write. The $size
        // test sees the array before this update: with a limit of 100, an investigation holding 99
        // events passes and one holding 100 does not.
        Bson filter = Filters.and(
                MongoUtils.idEq(investigationId),
                Filters.eq("archived", false),
                Filters.ne("status", "Closed"),
                Filters.expr(
                        new Document("$lt", Arrays.asList(
                                new Document("$size", "$events"),
                                evidenceAddLimit
                        ))
                )
        );

        // addEachToSet skips event ids that are already present.
        Bson updates = Updates.combine(
                Updates.addEachToSet("events", new ArrayList<>(eventIds)),
                Updates.set("updated_at", DateTime.now(DateTimeZone.UTC))
        );

        Investigation result = collection.findOneAndUpdate(filter, updates);

        // A null result cannot tell which condition failed, so the message names every possible
        // reason.
        if (result == null) {
            throw new IllegalStateException("Cannot add events to investigation " + investigationId +
                    ": not found, archived, closed, or evidence limit (" + evidenceAddLimit + ") reached");
        }
    }

    public Investigation save(Investigation investigation) {
        final Investigation savedInvestigation;
        // The presence of an id decides between replacing and inserting. A replace that matches no
        // document is not reported, and the input is returned unchanged.
        if (investigation.id() != null) {
            collection.replaceOne(MongoUtils.idEq(investigation.id()), investigation);
            savedInvestigation = investigation;
        } else {
            final String id = MongoUtils.insertedIdAsString(collection.insertOne(investigation));
            // The returned copy carries the id assigned by the database; the instance passed in
            // still has none.
            savedInvestigation = investigation.toBuilder().id(id).build();
        }

        return savedInvestigation;
    }

    public Investigation saveWithUpdatedAt(Investigation investigation, DateTime updatedAt) {
        // Throws NotFoundException for an unknown id and ArchivedInvestigationException for an
        // archived investigation; new investigations without an id skip the check.
        validateArchiveStatus(investigation.id());
        return save(investigation.toBuilder().updatedAt(updatedAt).build());
    }

    public List<String> getIdsOfInvestigationsWithStatus(String status) {
        // Uses a raw Document view with only _id, so just the ObjectId is read and converted to
        // its hex string.
        return collection.find(Filters.eq("status", status), Document.class)
                .projection(Projections.include("_id"))
                .map(doc -> doc.getObjectId("_id").toString())
                .into(new ArrayList<>());
    }

    public List<String> getIdsOfInvestigationsWithPriority(int priority) {
        return collection.find(Filters.eq("priority", priority), Document.class)
                .projection(Projections.include("_id"))
                .map(doc -> doc.getObjectId("_id").toString())
                .into(new ArrayList<>());
    }

    public Set<String> getAllEventIdsFromOpenInvestigations() {
        // Each event id from any non-archived investigation appears once, however many
        // investigations share it.
        return collection.distinct("events", Filters.eq("archived", false), String.class)
                .into(new HashSet<>());
    }

    /**
     * The stream is backed by a database cursor; callers must close it, for example with
     * try-with-resources.
     */
    @MustBeClosed
    public Stream<Investigation> streamWithPriority(int priority) {
        return MongoUtils.stream(collection.find(Filters.eq("priority", priority)));
    }

    @MustBeClosed
    public Stream<Investigation> streamAllForIds(Collection<String> investigationIds) {
        // An empty or null id list returns an empty stream without querying.
        if (investigationIds == null || investigationIds.isEmpty()) {
            return Stream.empty();
        }

        return MongoUtils.stream(mongoUtils.getByIds(investigationIds)
                .projection(Projections.exclude(EXCLUDED_STREAM_ACCESS_FIELDS)));
    }

    public long delete(Investigation investigation) {
        validateArchiveStatus(investigation.id());
        return collection.deleteOne(MongoUtils.idEq(investigation.id()))
                .getDeletedCount();
    }

    /**
     * One $group with a null key folds all investigations with the given archived state into a
     * single result, where each field collects its distinct values under the same name. For
     * example, ["status"] yields every distinct status. The result is null when no investigation
     * matches.
     */
    public InvestigationFilterOptions distinctFieldValues(boolean archived, List<String> fields) {
        final var accumulators = fields.stream()
                .map(field -> Accumulators.addToSet(field, "$" + field))
                .toList();

        final var query = List.of(
                Aggregates.match(Filters.eq("archived", archived)),
                Aggregates.group(null, accumulators));

        return filterOptionCollection.aggregate(query).first();
    }

    private void validateArchiveStatus(String investigationId) {
        // A null id means the investigation has not been stored yet, so there is nothing to check.
        if(investigationId == null) {
            return;
        }
        final var investigation = get(investigationId).orElseThrow(() -> new NotFoundException("Investigation not found."));

        if(investigation.archived()) {
            throw new ArchivedInvestigationException(investigation.name());
        }

    }

    private Bson buildSearchQuery(String query, DateTimeZone queryTimeZone) {
        SearchQuery searchQuery = searchQueryParser.parse(query);
        // Values are grouped per field, so repeating a field in the query gives that field several
        // values.
        final Map<String, Collection<SearchQueryParser.FieldValue>> queryMap = searchQuery.getQueryMap().asMap();
        if (queryMap.isEmpty()) {
            // An empty document matches every investigation.
            return new Document();
        }

        List<Bson> dbQueries = new ArrayList<>();
        for (Map.Entry<String, Collection<SearchQueryParser.FieldValue>> entry : queryMap.entrySet()) {
            String key = entry.getKey();
            List<Bson> queries = new ArrayList<>();
            switch (key) {
                case "updated_at": // fall through
                case "created_at": {
                    // Each date keeps its wall-clock fields but is placed in the caller's time
                    // zone, and the dates are sorted ascending.
                    final List<DateTime> dates = new ArrayList<>(entry.getValue().stream()
                            .map(v -> (DateTime) v.getValue())
                            .map(dt -> dt.withZoneRetainFields(queryTimeZone))
                            .sorted()
                            .toList());
                    // One date D gives the whole day [D, D+1 day). Two dates give the range from
                    // the earlier one to the end of the later day, inclusive. With more than two
                    // dates, only the two earliest bound the range.
                    if (dates.size() == 1) {
                        dates.add(dates.get(0).plusDays(1));
                    } else if (dates.size() == 2) {
                        final var end = dates.remove(1);
                        dates.add(end.plusDays(1));
                    }
                    queries.add(Filters.and(
                            SearchQueryOperators.GREATER_EQUALS.buildBson(key, dates.get(0)),
                            SearchQueryOperators.LESS.buildBson(key, dates.get(1))
                    ));
                    break;
                }
                case "priority":
                    // Priority values are parsed as integers and ORed together, so a non-numeric
                    // value throws NumberFormatException.
                    queries.add(Filters.or(entry.getValue().stream()
                            .map(v -> SearchQueryParser.DEFAULT_OPERATOR.buildBson(key, Integer.parseInt((String) v.getValue())))
                            .toArray(Bson[]::new)));
                    break;
                default:
                    // Any of the given values for the field matches.
                    queries.add(Filters.or(entry.getValue().stream()
                            .map(v -> SearchQueryParser.DEFAULT_STRING_OPERATOR.buildBson(key, v.getValue()))
                            .toArray(Bson[]::new)));
                    break;
            }
            // Clauses for different fields are ANDed, so "status:Open priority:1" requires both.
            dbQueries.add(Filters.and(queries.toArray(new Bson[0])));
        }
        return Filters.and(dbQueries.toArray(new Bson[0]));
    }

    public PaginatedList<Investigation> findOpenPaginated(String filter, int page, int perPage, String sortByField, String order, DateTimeZone queryTimeZone) {
        // Sorts on the named field, in the direction parsed from the order string.
        final Bson sort = SortOrder.fromString(order).toBsonSort(sortByField);
        final Bson query = Strings.isNullOrEmpty(filter)
                ? NON_ARCHIVED_QUERY
                : Filters.and(NON_ARCHIVED_QUERY, buildSearchQuery(filter, queryTimeZone));

        return paginationHelper.filter(query)
                .sort(sort)
                .projection(Projections.exclude(EXCLUDED_STREAM_ACCESS_FIELDS))
                .perPage(perPage)
                .page(page);
    }

    public Map<String, Long> countByStatus() {
        // Counts are keyed by the string form of archived; a state with no investigations defaults
        // to 0.
        Map<String, Long> counts = mongoUtils.countByField("archived");
        return Map.of("active_investigations", counts.getOrDefault("false", 0L),
                "archived_investigations", counts.getOrDefault("true", 0L));
    }

    public List<String> getPageOfEvidence(String investigationId, String evidenceSectionFieldName, int skip, int limit) {
        // $slice returns only up to limit elements starting at skip. A missing investigation or a
        // missing field gives an empty list.
        Document result = collection.find(MongoUtils.idEq(investigationId), Document.class)
                .projection(Projections.fields(Projections.include("id"), Projections.slice(evidenceSectionFieldName, skip, limit)))
                .first();

        if (result != null) {
            List<String> evidencePageIDs = result.getList(evidenceSectionFieldName, String.class);
            if (evidencePageIDs != null) {
                return evidencePageIDs;
            }
        }
        return List.of();
    }

    public List<EvidenceLog> getPageOfLogs(String investigationId, int skip, int limit) {
        Document result = collection.find(MongoUtils.idEq(investigationId), Document.class)
                .projection(Projections.fields(Projections.include("id"), Projections.slice("logs", skip, limit)))
                .first();

        if (result != null) {
            // Log entries are read as raw maps, and only their id and index are copied into each
            // EvidenceLog.
            List<Map> logsDocuments = result.getList("logs", Map.class);
            if (logsDocuments != null) {
                return logsDocuments.stream()
                        .map(doc -> EvidenceLog.builder().id((String) doc.get("id")).index((String) doc.get("index")).build())
                        .toList();
            }
        }
        return List.of();
    }

    public int countEvidence(String investigationId, String evidenceSectionFieldName) {
        // $ifNull substitutes an empty array when the field is missing, so $size yields 0 instead
        // of failing. An unknown id produces no result and also returns 0.
        Document result = collection.aggregate(
                List.of(
                        Aggregates.match(MongoUtils.idEq(investigationId)),
                        Aggregates.project(Projections.computed("array_size",
                                new Document("$size", new Document("$ifNull", List.of("$" + evidenceSectionFieldName, List.of())))))
                ),
                Document.class
        ).first();

        if (result != null) {
            Integer count = result.get("array_size", Integer.class);
            if (count != null) {
                return count;
            }
        }

        return 0;
    }
}
