/*
 * Stores and pages Sigma rule repositories in MongoDB, reading them as GitRepository values. The
 * constructor opens the collection and ensures a unique ascending index on the name field, so
 * inserting a second repository with an existing name fails in the database. Single records come
 * from get by id or from getByName; save and update both write the whole document through
 * MongoUtils, while updateName changes only the name field. allFiltered turns a search query into
 * a filter and returns one page.
 */
package org.zennoren.plugins.securityapp.sigma.git;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Predicate;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;

/**
 * The stored Sigma rule repositories ("sigma_repositories" collection); names are unique.
 */
public class DBGitRepositoryService {
    public static final String COLLECTION_NAME = "sigma_repositories";

    /**
     * Only name and uri can be searched; the parser takes name as the default field for search
     * terms without a field prefix.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.of(
            GitRepository.FIELD_NAME, SearchQueryField.create(GitRepository.FIELD_NAME),
            GitRepository.FIELD_URI, SearchQueryField.create(GitRepository.FIELD_URI));

    private final MongoCollection<GitRepository> collection;
    private final MongoCollections mongoCollections;
    private final MongoUtils<GitRepository> utils;
    private final SearchQueryParser searchQueryParser = new SearchQueryParser(GitRepository.FIELD_NAME, ALLOWED_FIELDS);

    @Inject
    public DBGitRepositoryService(MongoCollections mongoCollections) {
        this.mongoCollections = mongoCollections;
        this.collection = mongoCollections.collection(COLLECTION_NAME, GitRepository.class);
        this.utils = mongoCollections.utils(collection);
        // createIndex runs on every construction; when an index with the same keys and options
        // already exists, MongoDB leaves it as it is.
        collection.createIndex(Indexes.ascending(GitRepository.FIELD_NAME), new IndexOptions().unique(true));
    }

    public Optional<GitRepository> get(String id) {
        return utils.getById(id);
    }

    public Optional<GitRepository> getByName(String name) {
        // first() returns null when no document matches, which becomes an empty Optional; the
        // unique index lets at most one document match.
        return Optional.ofNullable(collection.find(Filters.eq(GitRepository.FIELD_NAME, name)).first());
    }

    public GitRepository save(GitRepository repository) {
        return utils.save(repository);
    }

    /**
     * Makes the same call as save, so update and save behave alike.
     */
    public GitRepository update(GitRepository repository) {
        return utils.save(repository);
    }

    public void updateName(String id, String name) {
        // Sets only the name field and returns nothing, so an unknown id goes unreported, while a
        // name already in use fails on the unique index.
        collection.updateOne(MongoUtils.idEq(id), Updates.set(GitRepository.FIELD_NAME, name));
    }

    public int delete(String id) {
        // Turns the boolean into a count: 1 when a document was removed, 0 otherwise.
        return utils.deleteById(id) ? 1 : 0;
    }

    public PaginatedList<GitRepository> allFiltered(String query, int page, int perPage, SortOrder order, String sort, Predicate<GitRepository> predicate) {
        // A null sort falls back to sorting by name in the given order.
        final var helper = mongoCollections.paginationHelper(collection)
                .filter(searchQueryParser.parse(query).toBson())
                .sort(order.toBsonSort(sort == null ? GitRepository.FIELD_NAME : sort))
                .perPage(perPage);
        // The predicate is optional: without it the page comes straight from the query filter, and
        // with it the entries are also filtered by the predicate.
        return predicate == null ? helper.page(page) : helper.page(page, predicate);
    }
}
