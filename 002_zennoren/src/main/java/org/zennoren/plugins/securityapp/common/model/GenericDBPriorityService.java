/*
 * Keeps ranked priorities in the Mongo collection that a subclass names. It offers lookup by id,
 * text or rank, text search with paging, a stream ordered by rank, a bulk shift of all ranks and
 * single-field updates. Every helper is bound to that one collection when the service is built.
 * Nothing here keeps ranks unique or gapless; callers that reorder must combine incrementAll,
 * updatePriority and save themselves.
 */
package org.zennoren.plugins.securityapp.common.model;

import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;

/**
 * Stores priorities (a rank and its text) in one collection. Investigations and assets each keep
 * their own collection and store the rank, not the priority id.
 */
public abstract class GenericDBPriorityService {
    /**
     * Text is the only field a search query may name.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put(Priority.FIELD_TEXT, SearchQueryField.create(Priority.FIELD_TEXT))
            .build();

    private final MongoCollection<Priority> collection;
    private final MongoUtils<Priority> mongoUtils;
    private final MongoPaginationHelper<Priority> paginationHelper;
    private final SearchQueryParser searchQueryParser;

    /**
     * The collection, utils and pagination helper are built from the same collection, so every
     * method works on the subclass's collection. The parser is given text both as its default
     * field and as its only allowed field.
     */
    protected GenericDBPriorityService(String collectionName, MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(collectionName, Priority.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.searchQueryParser = new SearchQueryParser(Priority.FIELD_TEXT, ALLOWED_FIELDS);
    }

    public Optional<Priority> get(String id) {
        return mongoUtils.getById(id);
    }

    public Optional<Priority> getByText(String text) {
        // No sort is applied, so when several priorities share a text, the query does not decide
        // which one is returned; no match gives an empty Optional.
        return Optional.ofNullable(collection.find(Filters.eq(Priority.FIELD_TEXT, text)).first());
    }

    public Optional<Priority> getByValue(int priority) {
        // Like getByText, this returns a single match: the first one found for the rank.
        return Optional.ofNullable(collection.find(Filters.eq(Priority.FIELD_PRIORITY, priority)).first());
    }

    public Priority save(Priority priority) {
        return mongoUtils.save(priority);
    }

    /**
     * The search text is turned into a Mongo filter first. A null filter leaves paging to that
     * filter alone; otherwise the Java predicate is handed to the helper along with the page
     * number.
     */
    public PaginatedList<Priority> findPaginated(String query, int page, int perPage, Bson sort, Predicate<Priority> filter) {
        final Bson dbQuery = searchQueryParser.parse(query).toBson();
        final MongoPaginationHelper<Priority> helper = paginationHelper.filter(dbQuery).sort(sort).perPage(perPage);
        return filter == null ? helper.page(page) : helper.page(page, filter);
    }

    /** All priorities, highest rank number first. */
    @MustBeClosed
    public Stream<Priority> streamAllOrdered() {
        // Ranks 3, 2, 1 come back in that order. The stream holds a database cursor, so callers
        // must close it, as MustBeClosed demands.
        return MongoUtils.stream(collection.find().sort(Sorts.descending(Priority.FIELD_PRIORITY)));
    }

    /** Moves every stored priority one rank down (its number up by one), freeing rank 1. */
    public void incrementAll() {
        // With an empty filter every document is changed in one update, for example ranks 1, 2, 3
        // become 2, 3, 4.
        collection.updateMany(Filters.empty(), Updates.inc(Priority.FIELD_PRIORITY, 1));
    }

    public void updateText(String id, String text) {
        // An id that matches nothing changes nothing and raises no error.
        collection.updateOne(MongoUtils.idEq(id), Updates.set(Priority.FIELD_TEXT, text));
    }

    public void updatePriority(String id, int priority) {
        // Sets one rank as given, without checking whether another priority already has it.
        collection.updateOne(MongoUtils.idEq(id), Updates.set(Priority.FIELD_PRIORITY, priority));
    }

    public boolean delete(String id) {
        // Returns whether a document with the id was deleted.
        return mongoUtils.deleteById(id);
    }
}
