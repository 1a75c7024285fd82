/*
 * Stores search filters in a MongoDB collection and keeps their side records in step with it.
 * Create registers the new filter as an entity owned by the creating user and logs recent
 * activity. Update logs activity too, and the user-aware delete runs every pre-delete hook before
 * it unregisters, logs and removes the filter. Reads go by id, by an in-memory predicate over the
 * whole collection, or by a paginated regex search on title and query string. Usage questions are
 * passed on to a SearchFiltersUsageRetriever, and the usage type chooses which retrieval runs.
 */
package org.zennoren.plugins.searchfilters.db;

import com.mongodb.MongoWriteException;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsage;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageSummary;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.startpage.recentActivities.RecentActivityService;
import org.zennoren.security.entities.EntityRegistrar;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.search.SearchQueryOperator;

public class SearchFilterService {
    public static final String SEARCH_FILTERS_MONGO_COLLECTION_NAME = "search_filters";
    public static final String SEARCHES_MONGO_COLLECTION_NAME = "searches";
    public static final String VIEWS_MONGO_COLLECTION_NAME = "views";

    private final EntityRegistrar entityRegistrar;

    private final SearchFiltersUsageRetriever searchFiltersUsageRetriever;

    /**
     * The hooks come through a Provider and are resolved each time a delete runs, not when the
     * service is built.
     */
    private final Provider<Set<PreDeleteFilterHook>> searchFilterHooks;

    private final RecentActivityService recentActivityService;
    private final MongoCollection<SearchFilter> db;
    private final MongoPaginationHelper<SearchFilter> pagination;
    private final MongoUtils<SearchFilter> mongoUtils;

    @Inject
    public SearchFilterService(MongoCollections mongoCollections,
                               EntityRegistrar entityRegistrar,
                               SearchFiltersUsageRetriever searchFiltersUsageRetriever,
                               Provider<Set<PreDeleteFilterHook>> searchFilterHooks,
                               RecentActivityService recentActivityService
    ) {
        this.entityRegistrar = entityRegistrar;
        this.searchFilterHooks = searchFilterHooks;
        this.searchFiltersUsageRetriever = searchFiltersUsageRetriever;
        this.recentActivityService = recentActivityService;
        db = mongoCollections.collection(SEARCH_FILTERS_MONGO_COLLECTION_NAME, SearchFilter.class);
        // Requests an ascending title index on every construction. MongoDB treats creating an
        // index that already exists with the same spec as a no-op.
        db.createIndex(Indexes.ascending(SearchFilter.FIELD_TITLE));
        pagination = mongoCollections.paginationHelper(db);
        mongoUtils = mongoCollections.utils(db);
    }

    public SearchFilter save(SearchFilter searchFilter) {
        // A null id means a new document. It is inserted and then read back by the generated id,
        // so the returned object carries the id that MongoDB assigned.
        if (searchFilter.id() == null) {
            final InsertOneResult result = db.insertOne(searchFilter);

            return mongoUtils.getById(MongoUtils.insertedIdAsString(result))
                    .orElseThrow(() -> new IllegalStateException("Unable to retrieve saved search filter!"));
        } else {
            // With an id set, the stored document is replaced whole and the argument is returned
            // as given. replaceOne is called without upsert, so an id with no stored document
            // writes nothing.
            db.replaceOne(MongoUtils.idEq(searchFilter.id()), searchFilter);
            return searchFilter;
        }
    }

    public List<SearchFilter> getAll(Predicate<SearchFilter> filter) {
        // Loads every document and filters them in memory with the predicate. The
        // try-with-resources block closes the stream when done.
        try (final var stream = MongoUtils.stream(db.find())) {
            return stream.filter(filter).collect(Collectors.toList());
        }
    }

    public Optional<SearchFilter> get(String id) {
        return mongoUtils.getById(id);
    }

    public PaginatedList<SearchFilter> findPaginated(String decodedQuery, Predicate<SearchFilter> filter, int page, int perPage, String sortField, SortOrder order) {
        final SearchQueryOperator.Regexp regexp = new SearchQueryOperator.Regexp();
        // The same regular-expression operator is applied to title and to query string, and the
        // two are OR-ed, so a filter matches when either field matches the decoded query.
        final Bson dbQuery = Filters.or(
                regexp.buildBson(SearchFilter.FIELD_TITLE, decodedQuery),
                regexp.buildBson(SearchFilter.FIELD_QUERY_STRING, decodedQuery));
        return pagination
                .filter(dbQuery)
                .perPage(perPage)
                .sort(order.toBsonSort(sortField))
                .includeGrandTotal(true)
                .page(page, filter);
    }

    public Optional<SearchFilter> create(SearchFilter searchFilter, SearchUser searchUser) {
        try {
            final InsertOneResult result = db.insertOne(searchFilter);

            // Reads the inserted document back by the id MongoDB reports. A failed read-back
            // throws instead of returning empty.
            final SearchFilter savedObject = mongoUtils.getById(MongoUtils.insertedId(result))
                    .orElseThrow(() -> new IllegalStateException("Unable to retrieve saved search filter!"));

            if (savedObject != null) {
                // Registration and recent activity use the stored id and run only after the insert
                // succeeded, so a failed insert leaves no entity or activity record behind.
                entityRegistrar.registerNewEntity(savedObject.id(), searchUser.getUser(), GRNTypes.SEARCH_FILTER);
                recentActivityService.create(savedObject.id(), GRNTypes.SEARCH_FILTER, searchUser);
            }

            return Optional.ofNullable(savedObject);
        } catch (MongoWriteException e) {
            // Code 11000 is MongoDB's duplicate-key error and is reported here as an existing
            // filter id. Any other write error is rethrown unchanged.
            if (e.getCode() == 11000) {
                throw new IllegalStateException("Unable to create a filter, filter with this id already exists : " + searchFilter.id());
            } else {
                throw e;
            }
        }
    }

    public Optional<SearchFilter> update(String id, SearchFilter searchFilter, SearchUser searchUser) {
        // Recent activity is logged whether or not the replace matched a document. The result is
        // present only when exactly one document was modified, so an unknown id gives empty.
        final UpdateResult result = db.replaceOne(MongoUtils.idEq(id), searchFilter);
        recentActivityService.update(id, GRNTypes.SEARCH_FILTER, searchUser);
        return result.getModifiedCount() == 1 ? Optional.of(searchFilter) : Optional.empty();
    }

    public boolean delete(String id, SearchUser searchUser) {
        // An unknown id returns false without calling any hook or touching the registry or the
        // activity log.
        return mongoUtils.getById(id)
                .map(filter -> {
                    // Hooks run first and receive the filter as it was loaded. An exception from a
                    // hook propagates out and prevents both the unregistration and the deletion.
                    searchFilterHooks.get()
                            .forEach(h -> h.preDelete(filter, searchUser));

                    entityRegistrar.unregisterEntity(id, GRNTypes.SEARCH_FILTER);
                    recentActivityService.delete(filter.id(), GRNTypes.SEARCH_FILTER, filter.title(), searchUser);
                    return mongoUtils.deleteById(id);
                })
                .orElse(false);
    }

    /**
     * Removes only the entity registration and the document. No hooks run and no activity is
     * recorded, and the registration is removed even if no document has this id.
     */
    public boolean delete(String id) {
        entityRegistrar.unregisterEntity(id, GRNTypes.SEARCH_FILTER);
        return mongoUtils.deleteById(id);
    }

    public SearchFilterUsageSummary retrieveUsageSummary(String searchFilterId) {
        return searchFiltersUsageRetriever.retrieveUsageSummary(searchFilterId);
    }

    public PageListResponse<? extends SearchFilterUsage> retrieveUsageDetailsPaginated(String searchFilterId,
                                                                                       int page,
                                                                                       int perPage,
                                                                                       String query,
                                                                                       SearchFilterUsageType type,
                                                                                       String sort,
                                                                                       String order) {
        // Only the sort name id, in any letter case, is mapped to the Mongo field _id. For
        // example, sort=ID sorts by _id, while sort=title passes through as title.
        final String sortField = "id".equalsIgnoreCase(sort) ? "_id" : sort;

        if (SearchFilterUsageType.SEARCH == type) {
            // Only the view retrieval takes a usage type, and it is given SEARCH explicitly.
            return searchFiltersUsageRetriever.retrieveUsageDetailsInViewsPaginated(
                    searchFilterId, page, perPage, query, SearchFilterUsageType.SEARCH, sortField, order);
        } else if (SearchFilterUsageType.DASHBOARD_WIDGET == type) {
            return searchFiltersUsageRetriever.retrieveUsageDetailsInDashboardWidgetsPaginated(
                    searchFilterId, page, perPage, query, sortField, order);
        } else if (SearchFilterUsageType.EVENT_DEFINITION == type) {
            return searchFiltersUsageRetriever.retrieveUsageDetailsInEventDefinitionsPaginated(
                    searchFilterId, page, perPage, query, sortField, order);
        } else if (SearchFilterUsageType.SIGMA_RULE == type) {
            return searchFiltersUsageRetriever.retrieveUsageDetailsInSigmaRulesPaginated(
                    searchFilterId, page, perPage, query, sortField, order);
        }
        // A null type, or any value not handled above, ends here as a bad request.
        throw new BadRequestException("Unsupported usage type: " + type);
    }
}
