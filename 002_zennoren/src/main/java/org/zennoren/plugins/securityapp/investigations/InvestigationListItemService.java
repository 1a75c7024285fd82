/*
 * Reads lightweight summaries of investigations from the "investigations" MongoDB collection,
 * always restricted to non-archived ones. Queries fetch raw Documents with a shared field
 * projection; the aggregation variants add computed evidence counts and, when given event ids, the
 * subset of those ids each investigation holds. documentToListItem converts results into
 * InvestigationListItem objects, while the slice methods build Slice objects or id-to-count maps
 * instead. streamAllOpen returns a cursor-backed stream the caller must close.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Projections;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.rest.EvidenceCounts;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.rest.resources.entities.Slice;
import org.joda.time.DateTime;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Projections.fields;
import static com.mongodb.client.model.Projections.include;
import static org.graylog2.database.utils.MongoUtils.stream;

public class InvestigationListItemService {
    /**
     * Names of fields computed in the aggregation pipelines; documentToListItem and the slice
     * builders read them back under these same names.
     */
    private static final String LOGS_COUNT_AGGR_FIELD = "logs_count";
    private static final String EVENTS_COUNT_AGGR_FIELD = "events_count";
    private static final String SEARCHES_COUNT_AGGR_FIELD = "searches_count";
    private static final String DASHBOARDS_COUNT_AGGR_FIELD = "dashboards_count";
    /**
     * Computed field holding the requested event ids found in an investigation's events array;
     * only the event-filtered pipeline produces it.
     */
    private static final String FILTERED_EVENTS_FIELD = "filtered_events";
    /**
     * Stored fields copied into every result; MongoDB also returns _id unless it is excluded, and
     * documentToListItem relies on that.
     */
    private static final String[] FIELDS_USED_IN_MONGO_PROJECTION = new String[]{
            "archived", "name",
            "priority", "status",
            "assigned_to", "created_at",
            "updated_at"
    };

    private final MongoCollection<Investigation> collection;

    @Inject
    public InvestigationListItemService(MongoCollections mongoCollections) {
        // Typed as Investigation, but every query here asks for org.bson Document results instead.
        this.collection = mongoCollections.collection("investigations", Investigation.class);
    }

    /**
     * The stream wraps a live MongoDB cursor, so callers must close it, for example with
     * try-with-resources. No counts are projected here, so every item's evidence counts come out
     * as zero.
     */
    @MustBeClosed
    public Stream<InvestigationListItem> streamAllOpen() {
        return stream(collection.find(eq("archived", false), Document.class)
                .projection(fields(include(FIELDS_USED_IN_MONGO_PROJECTION)))
                .map(this::documentToListItem));
    }

    public Set<InvestigationListItem> getInvestigationsForEvent(String eventId) {
        // Delegates to the event-filtered pipeline with a one-element set; an investigation
        // appears if its events array contains eventId.
        var projections = getListItemProjectionsForEvents(Set.of(eventId));
        return projections.stream()
                .map(this::documentToListItem)
                .collect(Collectors.toSet());
    }

    public List<Slice> getInvestigationsSlicesForEvents() {
        var projections = getListItemProjectionsForEvents();
        // Each Slice carries the investigation id, its name, its events array size and meta with
        // type and priority; a missing priority becomes 0, which matters because Map.of rejects
        // null values.
        return projections.stream()
                .map(doc -> new Slice(doc.getObjectId("_id").toString(),
                        doc.getString("name"),
                        doc.getInteger(EVENTS_COUNT_AGGR_FIELD, 0),
                        Map.of("type", "investigations",
                                "priority", doc.getInteger("priority", 0))))
                .toList();
    }

    private List<Document> getListItemProjectionsForEvents() {
        Bson filter = eq("archived", false);
        // $ifNull substitutes an empty array for a missing or null field before $size, which
        // otherwise errors on non-arrays; an investigation with events [e1, e2, e3] and no logs
        // gets events_count 3 and logs_count 0.
        return collection.aggregate(List.of(
                        Aggregates.match(filter),
                        Aggregates.project(fields(
                                Projections.include(FIELDS_USED_IN_MONGO_PROJECTION),
                                Projections.computed(LOGS_COUNT_AGGR_FIELD, new Document("$size", new Document("$ifNull", List.of("$logs", List.of())))),
                                Projections.computed(EVENTS_COUNT_AGGR_FIELD, new Document("$size", new Document("$ifNull", List.of("$events", List.of())))),
                                Projections.computed(SEARCHES_COUNT_AGGR_FIELD, new Document("$size", new Document("$ifNull", List.of("$searches", List.of())))),
                                Projections.computed(DASHBOARDS_COUNT_AGGR_FIELD, new Document("$size", new Document("$ifNull", List.of("$dashboards", List.of()))))
                                ))
                        ), Document.class)
                .into(new ArrayList<>());
    }

    public Map<String, Set<InvestigationListItem>> getInvestigationsForEvents(Collection<String> eventIds) {
        var projections = getListItemProjectionsForEvents(eventIds);

        // Pairs each requested event id the investigation holds with its list item, then groups by
        // event id. Example: A holds [e1, e2, e9] and the request is [e1, e2], so filtered_events
        // is [e1, e2] and the map gets e1 to {A} and e2 to {A}; requested ids found in no
        // investigation get no key.
        return projections.stream()
                .flatMap(doc -> {
                    InvestigationListItem listItem = documentToListItem(doc);
                    List<String> filteredEvents = doc.getList(FILTERED_EVENTS_FIELD, String.class);
                    return filteredEvents.stream()
                            .map(eventId -> Map.entry(eventId, listItem));
                })
                .collect(Collectors.groupingBy(Map.Entry::getKey,
                        Collectors.mapping(Map.Entry::getValue, Collectors.toSet())));
    }

    public Map<String, Integer> getInvestigationsSlicesForEvents(Collection<String> eventIds) {
        var projections = getListItemProjectionsForEvents(eventIds);

        // Maps each matching investigation's id to how many of the requested events it holds, A to
        // 2 in the example above; _id is unique within a collection, so toMap meets no duplicate
        // keys.
        return projections.stream()
                .collect(Collectors.toMap(doc -> doc.getObjectId("_id").toString(),
                        doc -> {
                            List<String> filteredEvents = doc.getList(FILTERED_EVENTS_FIELD, String.class);
                            return filteredEvents != null ? filteredEvents.size() : 0;
                        }));
    }

    private List<Document> getListItemProjectionsForEvents(Collection<String> eventIds) {
        // Null or empty input returns an empty list without querying, so both public callers also
        // yield empty results.
        if (eventIds == null || eventIds.isEmpty()) {
            return List.of();
        }

        // The in filter matches any investigation whose events array shares at least one id with
        // eventIds.
        Bson filter = and(eq("archived", false),
                in("events", eventIds));

        // The $filter expression keeps each element of events, bound as $$eventId, that also
        // appears in eventIds, which is passed as a List; the four count projections are the same
        // as in the unfiltered pipeline.
        return collection.aggregate(
                        List.of(Aggregates.match(filter),
                                Aggregates.project(fields(
                                        Projections.include(FIELDS_USED_IN_MONGO_PROJECTION),
                                        Projections.computed(LOGS_COUNT_AGGR_FIELD, new Document("$size", new Document("$ifNull", List.of("$logs", List.of())))),
                                        Projections.computed(EVENTS_COUNT_AGGR_FIELD, new Document("$size", new Document("$ifNull", List.of("$events", List.of())))),
                                        Projections.computed(SEARCHES_COUNT_AGGR_FIELD, new Document("$size", new Document("$ifNull", List.of("$searches", List.of())))),
                                        Projections.computed(DASHBOARDS_COUNT_AGGR_FIELD, new Document("$size", new Document("$ifNull", List.of("$dashboards", List.of())))),
                                        Projections.computed(FILTERED_EVENTS_FIELD, new Document("$filter",
                                                new Document()
                                                        .append("input", "$events")
                                                        .append("as", "eventId")
                                                        .append("cond", new Document("$in", List.of("$$eventId", new ArrayList<>(eventIds))))
                                        )
                                        ))
                                )), Document.class)
                .into(new ArrayList<>());
    }

    private InvestigationListItem documentToListItem(Document doc) {
        // Missing archived defaults to false and missing counts to 0; priority has no default, so
        // an absent value stays null.
        return InvestigationListItem.builder()
                .id(doc.getObjectId("_id").toString())
                .archived(doc.getBoolean("archived", false))
                .name(doc.getString("name"))
                .priority(doc.getInteger("priority"))
                .status(doc.getString("status"))
                .assignedTo(doc.getString("assigned_to"))
                .createdAt(new DateTime(doc.getDate("created_at")))
                .updatedAt(new DateTime(doc.getDate("updated_at")))
                .evidenceCounts(new EvidenceCounts(
                        doc.getInteger(LOGS_COUNT_AGGR_FIELD, 0),
                        doc.getInteger(EVENTS_COUNT_AGGR_FIELD, 0),
                        doc.getInteger(SEARCHES_COUNT_AGGR_FIELD, 0),
                        doc.getInteger(DASHBOARDS_COUNT_AGGR_FIELD, 0)
                ))
                .build();
    }
}
