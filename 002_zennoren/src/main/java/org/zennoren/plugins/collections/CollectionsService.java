package org.zennoren.plugins.collections;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.bson.conversions.Bson;
import org.zennoren.grn.GRN;
import org.zennoren.security.entities.EntityRegistrar;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;

/**
 * Stores collections in "collections". A new collection is owned by the user who creates it; a
 * deleted one leaves no ownership behind.
 */
public class CollectionsService {
    public static final String COLLECTION_NAME = CollectionEntityRegistrationHandler.COLLECTION_NAME;

    private final MongoCollection<CollectionDTO> db;
    private final MongoUtils<CollectionDTO> mongoUtils;
    private final MongoPaginationHelper<CollectionDTO> pagination;
    private final EntityRegistrar entityRegistrar;

    @Inject
    public CollectionsService(MongoCollections mongoCollections, EntityRegistrar entityRegistrar) {
        this.db = mongoCollections.collection(COLLECTION_NAME, CollectionDTO.class);
        this.mongoUtils = mongoCollections.utils(db);
        this.pagination = mongoCollections.paginationHelper(db);
        this.entityRegistrar = entityRegistrar;
    }

    public Optional<CollectionDTO> get(String id) {
        return mongoUtils.getById(id);
    }

    /**
     * The collections matching the query, sorted by the given field, that pass the filter; the page
     * is cut after the filter, so the total counts only collections that pass it.
     */
    public PaginatedList<CollectionDTO> listPaginated(SearchQuery query, int page, int perPage, String sortField,
                                                      SortOrder order, Predicate<CollectionDTO> filter) {
        return pagination.filter(query.toBson())
                .sort(order.toBsonSort(sortField))
                .perPage(perPage)
                .page(page, filter);
    }

    /** The collections that hold the entity. */
    public List<CollectionDTO> getByEntityGRN(GRN entity) {
        return db.find(Filters.eq(CollectionDTO.FIELD_ENTITIES, entity.toString())).into(new ArrayList<>());
    }

    /**
     * Stores a new collection with the creator and creation time (also as last update) and makes
     * the creator its owner. A blank title is refused with IllegalArgumentException.
     */
    public CollectionDTO insert(CollectionDTO collection, User currentUser) {
        Objects.requireNonNull(currentUser, "currentUser cannot be null");
        requireTitle(collection.title());
        final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        final CollectionDTO toSave = collection.toBuilder()
                .id(null)
                .createdBy(currentUser.getName())
                .createdAt(now)
                .updatedBy(currentUser.getName())
                .updatedAt(now)
                .build();
        final String id = MongoUtils.insertedIdAsString(db.insertOne(toSave));
        entityRegistrar.registerNewEntity(id, currentUser, CollectionGRNTypes.COLLECTION);
        return get(id).orElseThrow(() -> new IllegalStateException("Unable to retrieve saved collection " + id));
    }

    /**
     * Sets title and description and names the user as the last to change it; the entities stay.
     * A blank title is refused with IllegalArgumentException, an unknown id with NotFoundException.
     */
    public CollectionDTO update(String id, CollectionUpdateRequest request, User currentUser) throws NotFoundException {
        requireTitle(request.title());
        final CollectionDTO existing = get(id).orElseThrow(() -> new NotFoundException("Couldn't find collection with ID " + id));
        final CollectionDTO updated = existing.toBuilder()
                .title(request.title())
                .description(request.description())
                .updatedBy(currentUser.getName())
                .updatedAt(ZonedDateTime.now(ZoneOffset.UTC))
                .build();
        db.replaceOne(MongoUtils.idEq(id), updated);
        return updated;
    }

    /**
     * Adds and removes entities; an entity given in both ends up removed. Gives the collection as
     * it is afterwards; an unknown id is refused with IllegalArgumentException.
     */
    public CollectionDTO updateEntities(String id, Set<GRN> added, Set<GRN> removed) {
        final List<Bson> updates = new ArrayList<>();
        if (!added.isEmpty()) {
            updates.add(Updates.addEachToSet(CollectionDTO.FIELD_ENTITIES, added.stream().map(GRN::toString).toList()));
        }
        updates.add(Updates.set(CollectionDTO.FIELD_UPDATED_AT, java.util.Date.from(ZonedDateTime.now(ZoneOffset.UTC).toInstant())));
        final FindOneAndUpdateOptions after = new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER);
        CollectionDTO result = db.findOneAndUpdate(MongoUtils.idEq(id), Updates.combine(updates), after);
        if (result != null && !removed.isEmpty()) {
            result = db.findOneAndUpdate(MongoUtils.idEq(id),
                    Updates.pullAll(CollectionDTO.FIELD_ENTITIES, removed.stream().map(GRN::toString).toList()), after);
        }
        if (result == null) {
            throw new IllegalArgumentException("Couldn't find collection with ID " + id);
        }
        return result;
    }

    /** Deletes the collection and its ownership; false when there was none with this id. */
    public boolean delete(String id) {
        entityRegistrar.unregisterEntity(id, CollectionGRNTypes.COLLECTION);
        return mongoUtils.deleteById(id);
    }

    private static void requireTitle(String title) {
        if (title == null || title.isBlank()) {
            throw new IllegalArgumentException("A collection needs a title.");
        }
    }
}
