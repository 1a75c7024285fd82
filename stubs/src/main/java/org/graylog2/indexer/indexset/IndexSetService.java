// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

/** Reads the index set configs from the "index_sets" collection. */
public class IndexSetService {
    public static final String COLLECTION_NAME = "index_sets";

    private final MongoCollection<IndexSetConfig> collection;

    @Inject
    public IndexSetService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, IndexSetConfig.class);
    }

    public Optional<IndexSetConfig> get(String id) {
        if (id == null || !ObjectId.isValid(id)) {
            return Optional.empty();
        }
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first());
    }

    public Optional<IndexSetConfig> findOne(org.bson.conversions.Bson query) {
        return Optional.ofNullable(collection.find(query).first());
    }

    /** Stores the config (inserted when it has no id) and returns it as stored. */
    public IndexSetConfig save(IndexSetConfig config) {
        return new MongoUtils<>(collection).save(config);
    }

    /** The configs of the index sets with the given ids; ids of no index set are left out. */
    public List<IndexSetConfig> findByIds(java.util.Set<String> ids) {
        final List<org.bson.types.ObjectId> objectIds = ids.stream().filter(ObjectId::isValid).map(org.bson.types.ObjectId::new).toList();
        return collection.find(com.mongodb.client.model.Filters.in("_id", objectIds)).into(new java.util.ArrayList<>());
    }

    public List<IndexSetConfig> findAll() {
        return collection.find().into(new java.util.ArrayList<>());
    }
}
