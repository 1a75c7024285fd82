// Stand-in for the host server's lookup cache store: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.db;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.lookup.dto.CacheDto;

import java.util.Optional;
import java.util.Set;

/** The lookup caches that the host stores. */
@Singleton
public class DBCacheService {
    public static final String COLLECTION_NAME = "lut_caches";

    private final MongoCollection<CacheDto> collection;

    @Inject
    public DBCacheService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, CacheDto.class);
    }

    public Optional<CacheDto> get(String idOrName) {
        if (ObjectId.isValid(idOrName)) {
            return Optional.ofNullable(collection.find(Filters.eq("_id", new ObjectId(idOrName))).first());
        }
        return Optional.ofNullable(collection.find(Filters.eq("name", idOrName)).first());
    }

    /** Inserts a cache without id, replaces one with id; gives it as stored. */
    public CacheDto save(CacheDto dto) {
        return new MongoUtils<>(collection).save(dto);
    }

    /** Deletes the cache, whoever owns it. */
    public void deleteAndPostEventImmutable(String id) {
        collection.deleteOne(Filters.eq("_id", new ObjectId(id)));
    }

    /** The host example runs its lookup tables without caches, so updated caches need no refresh. */
    public void postBulkUpdate(Set<String> ids) {
    }
}
