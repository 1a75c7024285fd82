/*
 * Stores forwarder records in the forwarders collection and finds them by id, node id or a set of
 * ids, or as a title-searched page filtered in memory. A heartbeat updates a record through its
 * node id. The isObjectId and page helpers are also used by the input, input profile and input
 * state services, so changing either changes id checks and paging there too.
 */
package org.zennoren.plugins.forwarder.db;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Singleton
public class DBForwarderService {
    public static final String COLLECTION_NAME = "forwarders";

    private final MongoCollection<ForwarderDto> collection;
    private final MongoUtils<ForwarderDto> utils;

    @Inject
    public DBForwarderService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, ForwarderDto.class);
        this.utils = mongoCollections.utils(collection);
        // One record per forwarder node: a second one with the same node_id is refused as a duplicate key.
        collection.createIndex(Indexes.ascending(ForwarderDto.NODE_ID), new IndexOptions().unique(true));
    }

    public Optional<ForwarderDto> get(String id) {
        // A malformed or null id returns empty without a query.
        return isObjectId(id) ? utils.getById(id) : Optional.empty();
    }

    public Optional<ForwarderDto> getForNodeId(String nodeId) {
        // The unique index on node_id means at most one record can match.
        return Optional.ofNullable(collection.find(Filters.eq(ForwarderDto.NODE_ID, nodeId)).first());
    }

    public List<ForwarderDto> getByIds(Collection<String> ids) {
        return utils.getByIds(ids.stream().filter(DBForwarderService::isObjectId).toList()).into(new ArrayList<>());
    }

    /**
     * The query matches the title, case-insensitively; forwarders that fail the filter are left
     * out before the page is cut.
     */
    public PaginatedList<ForwarderDto> allFiltered(String query, int page, int perPage, SortOrder order, String sortBy,
                                                   Predicate<ForwarderDto> filter) {
        // Trimmed and quoted as a literal, so "  edge " finds "Edge-01" and "my edge", and "."
        // matches only a real dot.
        final Bson dbQuery = query == null || query.isBlank()
                ? Filters.empty()
                : Filters.regex(ForwarderDto.TITLE, Pattern.quote(query.trim()), "i");
        // Sorted in the database by the caller's field and order, then filtered, so the page and
        // total count only forwarders that pass.
        final List<ForwarderDto> matching = collection.find(dbQuery).sort(order.toBsonSort(sortBy))
                .into(new ArrayList<>()).stream().filter(filter).toList();
        return page(matching, page, perPage);
    }

    public boolean isInputProfileUsed(String inputProfileId) {
        // Compares the stored value as given, so an id that no forwarder uses gives false.
        return collection.countDocuments(Filters.eq(ForwarderDto.INPUT_PROFILE_ID, inputProfileId)) > 0;
    }

    public ForwarderDto save(ForwarderDto forwarder) {
        return utils.save(forwarder);
    }

    public boolean delete(String id) {
        return isObjectId(id) && utils.deleteById(id);
    }

    /**
     * A heartbeat marks the forwarder as connected and records when it was seen and how often it
     * reports. An unknown node id changes nothing.
     */
    public void updateLastSeen(String nodeId, long heartbeatIntervalMillis) {
        // Stores the time as a UTC date and the state by its enum name.
        collection.updateOne(Filters.eq(ForwarderDto.NODE_ID, nodeId), Updates.combine(
                Updates.set(ForwarderDto.LAST_SEEN_AT, DateTime.now(DateTimeZone.UTC).toDate()),
                Updates.set(ForwarderDto.HEARTBEAT_INTERVAL_MILLIS, heartbeatIntervalMillis),
                Updates.set(ForwarderDto.STATE, ForwarderDto.State.CONNECTED.name())));
    }

    static boolean isObjectId(String id) {
        // Null counts as invalid; every id-taking read, delete and getByIds above uses this guard.
        return id != null && ObjectId.isValid(id);
    }

    /** Cuts one page out of the whole result; page numbers start at 1, perPage 0 means all. */
    static <T> PaginatedList<T> page(List<T> all, int page, int perPage) {
        if (perPage <= 0) {
            // Everything in one page, reported as page 1 with perPage 0; a negative perPage gets
            // the same result.
            return new PaginatedList<>(all, all.size(), 1, 0);
        }
        // Worked case: 25 items, page 3 and perPage 10 give from 20 and to 25, which is five
        // items. Page 0 or lower slices as page 1 but is reported as given, and page 5 clamps from
        // to 25, giving an empty page.
        final int from = Math.min(Math.max(page - 1, 0) * perPage, all.size());
        final int to = Math.min(from + perPage, all.size());
        // The total is the full size before slicing, and subList returns a view of the list.
        return new PaginatedList<>(all.subList(from, to), all.size(), page, perPage);
    }
}
