// Stand-in for the host server's scope-aware database helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.utils;

import com.mongodb.client.MongoCollection;
import org.graylog2.database.MongoEntity;
import org.graylog2.database.entities.EntityScopeService;
import org.graylog2.database.entities.ScopedEntity;

/**
 * Creates and deletes scoped entities only as their scope allows: an entity of an unknown scope is
 * not created, one of a read-only scope is not changed, one of a non-deletable scope is not deleted
 * (unless forced).
 */
public class ScopedEntityMongoUtils<T extends MongoEntity & ScopedEntity> {
    private final MongoCollection<T> collection;
    private final EntityScopeService entityScopeService;

    public ScopedEntityMongoUtils(MongoCollection<T> collection, EntityScopeService entityScopeService) {
        this.collection = collection;
        this.entityScopeService = entityScopeService;
    }

    /** Inserts the entity and returns its new id. */
    public String create(T entity) {
        if (!entityScopeService.hasValidScope(entity)) {
            throw new IllegalArgumentException("Invalid entity scope: " + entity.scope());
        }
        return MongoUtils.insertedIdAsString(collection.insertOne(entity));
    }

    public boolean isMutable(T entity) {
        return entityScopeService.isMutable(entity);
    }

    public void ensureMutability(T entity) {
        if (!isMutable(entity)) {
            throw new IllegalArgumentException("Immutable entity cannot be modified");
        }
    }

    /** Deletes the entity with this id if its scope allows it; false when there is none. */
    public boolean deleteById(String id) {
        final T entity = collection.find(MongoUtils.idEq(id)).first();
        if (entity == null) {
            return false;
        }
        if (!entityScopeService.isDeletable(entity)) {
            throw new IllegalArgumentException("Non-deletable entity cannot be deleted");
        }
        return collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount() > 0;
    }

    /** Deletes the entity with this id whatever its scope. */
    public boolean forceDelete(String id) {
        return collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount() > 0;
    }
}
