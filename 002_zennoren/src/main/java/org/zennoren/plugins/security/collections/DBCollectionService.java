/*
 * Reads and writes collection documents in the MongoDB collection named collections, through the
 * paginated base service, and stamps audit fields on each write. create sets creator and updater
 * to the current user, with both timestamps at one UTC instant. The two-argument update loads the
 * stored document and copies title, description and entities onto it. The request-based update
 * changes only entities and the updater fields, in one findAndModify call. listAll wraps all
 * documents in a map with a single key.
 */
package org.zennoren.plugins.security.collections;

import com.google.common.collect.ImmutableMap;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.zennoren.grn.GRN;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;
import org.graylog2.plugin.database.users.User;
import org.mongojack.DBQuery;
import org.mongojack.DBUpdate;

public class DBCollectionService extends PaginatedDbService<CollectionDTO> {
    public static final String COLLECTION_NAME = "collections";

    @Inject
    public DBCollectionService(MongoConnection mongoConnection, MongoJackObjectMapperProvider mapper) {
        super(mongoConnection, mapper, CollectionDTO.class, COLLECTION_NAME);
    }

    public ImmutableMap<String, Set<CollectionDTO>> listAll() {
        final Set<CollectionDTO> collectionDTOS;
        // try-with-resources closes the underlying cursor once the stream is collected.
        try (final Stream<CollectionDTO> stream = streamAll()) {
            collectionDTOS = stream.collect(Collectors.toSet());
        }
        return ImmutableMap.of(COLLECTION_NAME, collectionDTOS);
    }

    public CollectionDTO create(CollectionDTO collection, User currentUser) {
        // A single instant is read, so createdAt equals updatedAt on a new document.
        final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        final String userName = Objects.requireNonNull(currentUser, "currentUser cannot be null").getName();

        return super.save(collection.toBuilder()
                .createdBy(userName)
                .createdAt(now)
                .updatedBy(userName)
                .updatedAt(now)
                .build());
    }

    public CollectionDTO update(CollectionDTO updatedCollection, User currentUser) {
        // An unknown id throws before anything is written.
        final CollectionDTO existingCollection = this.get(updatedCollection.id())
                .orElseThrow(() -> new IllegalArgumentException("Couldn't find collection with ID " + updatedCollection.id()));

        // Building from the stored document keeps its createdBy and createdAt, ignoring any sent
        // with the update.
        return super.save(existingCollection.toBuilder()
                .title(updatedCollection.title())
                .description(updatedCollection.description())
                .entities(updatedCollection.entities())
                .updatedBy(Objects.requireNonNull(currentUser, "currentUser cannot be null").getName())
                .updatedAt(ZonedDateTime.now(ZoneOffset.UTC))
                .build());
    }

    public CollectionDTO update(CollectionDTO collection, User currentUser, CollectionUpdateRequest request) {
        Objects.requireNonNull(collection, "collection cannot be null");
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(currentUser, "currentUser cannot be null");

        // Compute new set of entities
        final Set<GRN> entities = collection.entities();
        entities.addAll(request.addedEntities());
        entities.removeAll(request.removedEntities());

        // The entity set is written whole, replacing the stored field, after the adds and removes
        // are applied in memory.
        final DBQuery.Query query = DBQuery.is("_id", collection.id());
        final DBUpdate.Builder update = DBUpdate.set("entities", entities)
                .set("updated_by", currentUser.getName())
                .set("updated_at", ZonedDateTime.now(ZoneOffset.UTC));

        // returnNew is true and upsert false, so this returns the document after the update. It
        // inserts nothing, and returns null if no document has that id.
        return db.findAndModify(query, null, null, false, update, true, false);
    }
}
