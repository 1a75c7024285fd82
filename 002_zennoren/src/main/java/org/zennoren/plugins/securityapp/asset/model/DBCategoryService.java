/*
 * Data access for categories, built over one MongoDB collection with helpers for id lookup, save,
 * delete and paged search. A search query is parsed into a filter that may only name the category
 * field. The pagination helper then filters, sorts and sizes the page, and an optional in-memory
 * predicate can narrow it further.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Predicate;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;

/**
 * Stores the known asset categories, one document per category text.
 */
public class DBCategoryService {
    /**
     * Only category may be searched, and the parser also gets it as the default field, so a bare
     * term in a query is matched against category.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put(Category.FIELD_CATEGORY, SearchQueryField.create(Category.FIELD_CATEGORY))
            .build();

    private final MongoCollection<Category> collection;
    private final MongoUtils<Category> mongoUtils;
    private final MongoPaginationHelper<Category> paginationHelper;
    private final SearchQueryParser searchQueryParser;

    @Inject
    public DBCategoryService(MongoCollections mongoCollections) {
        // The utils and the pagination helper are built from this same collection, so every method
        // reads and writes the same documents.
        this.collection = mongoCollections.collection(Category.COLLECTION_NAME, Category.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.searchQueryParser = new SearchQueryParser(Category.FIELD_CATEGORY, ALLOWED_FIELDS);
    }

    public Optional<Category> get(String id) {
        return mongoUtils.getById(id);
    }

    /**
     * Exact match on the category text. If several documents hold the same text, first() returns
     * one of them, and the Optional is empty when none matches.
     */
    public Optional<Category> getByValue(String category) {
        return Optional.ofNullable(collection.find(Filters.eq(Category.FIELD_CATEGORY, category)).first());
    }

    public Category save(Category category) {
        return mongoUtils.save(category);
    }

    /**
     * A null predicate takes the plain page(page) path. A non-null one goes to the helper's
     * page(page, filter) overload, after the parsed query, the sort and the page size have been
     * applied.
     */
    public PaginatedList<Category> findPaginated(String query, int page, int perPage, Bson sort, Predicate<Category> filter) {
        final Bson dbQuery = searchQueryParser.parse(query).toBson();
        final MongoPaginationHelper<Category> helper = paginationHelper.filter(dbQuery).sort(sort).perPage(perPage);
        return filter == null ? helper.page(page) : helper.page(page, filter);
    }

    public boolean delete(String id) {
        return mongoUtils.deleteById(id);
    }
}
