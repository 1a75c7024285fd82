/*
 * Stores event procedures in a MongoDB collection, with paged search, lookup by id, lookup by
 * embedded step id, create, replace and delete. The constructor builds the collection handle once
 * and derives the utils and the pagination helper from it, so every method works on the same
 * collection. Searches go through a query parser limited to title and description, with title as
 * the default field.
 */
package org.zennoren.plugins.securityapp.events.actions.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.bson.conversions.Bson;
import org.zennoren.events.procedures.EventProcedure;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;

/**
 * Event procedures, stored in "event_procedures" with their steps embedded.
 */
public class DBEventProcedureService {
    public static final String COLLECTION_NAME = "event_procedures";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_STEP_ID = "steps.id";

    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.of(
            FIELD_TITLE, SearchQueryField.create(FIELD_TITLE),
            "description", SearchQueryField.create("description"));

    private final MongoCollection<EventProcedure> collection;
    private final MongoUtils<EventProcedure> mongoUtils;
    private final MongoPaginationHelper<EventProcedure> paginationHelper;
    private final SearchQueryParser searchQueryParser;

    @Inject
    public DBEventProcedureService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, EventProcedure.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.searchQueryParser = new SearchQueryParser(FIELD_TITLE, ALLOWED_FIELDS);
    }

    public PaginatedList<EventProcedure> findPaginated(String query, int page, int perPage, Bson sort, Predicate<EventProcedure> filter) {
        // The query string is parsed into a Mongo filter, and then sort and page size are applied.
        // When a predicate is given, the page(page, filter) variant receives it as a further
        // filter; a null predicate uses the plain page call.
        final MongoPaginationHelper<EventProcedure> helper = paginationHelper
                .filter(searchQueryParser.parse(query).toBson())
                .sort(sort)
                .perPage(perPage);
        return filter == null ? helper.page(page) : helper.page(page, filter);
    }

    public Optional<EventProcedure> get(String id) {
        return mongoUtils.getById(id);
    }

    /** The procedures that hold the step with the given id. */
    public List<EventProcedure> findWithStep(String stepId) {
        // Matches on steps.id, the id field of each embedded step, so a procedure holding that
        // step at any position is found. The whole result is read into a list.
        return MongoUtils.stream(collection.find(Filters.eq(FIELD_STEP_ID, stepId))).toList();
    }

    public EventProcedure create(EventProcedure procedure) {
        // The id is cleared before saving, so an id on the input is ignored and the save makes a
        // new record instead of writing over an existing one.
        return mongoUtils.save(procedure.toBuilder().id(null).build());
    }

    /** Replaces the stored procedure with the same id; one that does not exist is not created. */
    public EventProcedure update(EventProcedure procedure) {
        // upsert(false) stops a missing id from inserting a document. A matched count of zero then
        // marks the missing id and throws NotFoundException. The given object is returned as
        // passed, not read back.
        final var result = collection.replaceOne(MongoUtils.idEq(procedure.id()), procedure, new ReplaceOptions().upsert(false));
        if (result.getMatchedCount() == 0) {
            throw new NotFoundException("Could not find procedure with id " + procedure.id());
        }
        return procedure;
    }

    public void delete(String id) {
        mongoUtils.deleteById(id);
    }
}
