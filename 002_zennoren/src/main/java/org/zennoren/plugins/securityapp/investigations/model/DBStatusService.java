/*
 * Stores and queries investigation statuses in MongoDB. The constructor binds one collection to
 * Status and derives from it the id-based helpers and a pagination helper. Reads go by id, by
 * exact status text, or as a page filtered by a query string. Writes either save a whole Status or
 * change only its text in place.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Predicate;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;

/**
 * Investigation statuses, stored in "investigation_statuses".
 */
public class DBStatusService {
    public static final String COLLECTION_NAME = "investigation_statuses";
    private static final String FIELD_STATUS = "status";

    /**
     * status is the parser's default field and also the only field a query may name.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.of(
            FIELD_STATUS, SearchQueryField.create(FIELD_STATUS));

    private final MongoCollection<Status> collection;
    private final MongoUtils<Status> mongoUtils;
    private final MongoPaginationHelper<Status> paginationHelper;
    private final SearchQueryParser searchQueryParser;

    @Inject
    public DBStatusService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Status.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.searchQueryParser = new SearchQueryParser(FIELD_STATUS, ALLOWED_FIELDS);
    }

    public Optional<Status> get(String id) {
        return mongoUtils.getById(id);
    }

    /**
     * Exact match on the stored text. If several statuses share it, the first one found is
     * returned. If none match, the result is an empty Optional.
     */
    public Optional<Status> getByValue(String status) {
        return Optional.ofNullable(collection.find(Filters.eq(FIELD_STATUS, status)).first());
    }

    public Status save(Status status) {
        return mongoUtils.save(status);
    }

    /**
     * The query string becomes the Mongo filter, and sortByField with order becomes the sort. When
     * filter is null, the plain page is returned; otherwise the predicate is passed to the helper
     * together with the page number.
     */
    public PaginatedList<Status> findPaginated(String query, int page, int perPage, SortOrder order, String sortByField, Predicate<Status> filter) {
        final MongoPaginationHelper<Status> helper = paginationHelper
                .filter(searchQueryParser.parse(query).toBson())
                .sort(order.toBsonSort(sortByField))
                .perPage(perPage);
        return filter == null ? helper.page(page) : helper.page(page, filter);
    }

    /** Sets the text of the status and returns it as stored afterwards. */
    public Status update(String id, String status) {
        // Changes only the status field and leaves the id alone. ReturnDocument.AFTER makes the
        // result carry the new text, not the old one.
        return collection.findOneAndUpdate(MongoUtils.idEq(id), Updates.set(FIELD_STATUS, status),
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
    }

    /** The number of statuses deleted: 1, or 0 when none has that id. */
    public long delete(String id) {
        return collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount();
    }
}
