/*
 * Keeps Athena connections in one MongoDB collection mapped to AthenaCredentials records. Lookup
 * and delete by id return empty, without querying, for a null id or one that is not a valid
 * ObjectId. save inserts when the id is null and replaces by id otherwise.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

/**
 * Keeps the Athena connections in the "data_lake_athena_credentials" collection.
 */
@Singleton
public class AthenaCredentialsRepositoryImpl implements AthenaCredentialsRepository {
    static final String COLLECTION_NAME = "data_lake_athena_credentials";

    private final MongoCollection<AthenaCredentials> collection;

    @Inject
    public AthenaCredentialsRepositoryImpl(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AthenaCredentials.class);
    }

    @Override
    public List<AthenaCredentials> findAll() {
        // try-with-resources closes the cursor-backed stream once the list is collected.
        try (var stream = MongoUtils.stream(collection.find())) {
            return stream.toList();
        }
    }

    @Override
    public Optional<AthenaCredentials> findById(String id) {
        if (id == null || !org.bson.types.ObjectId.isValid(id)) {
            return Optional.empty();
        }
        // first() gives null when nothing matches, and that becomes an empty Optional.
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first());
    }

    @Override
    public Optional<AthenaCredentials> findByTitle(String title) {
        // When several documents share a title, whichever the query returns first is used. The
        // REST resource refuses duplicate titles on create and update.
        return Optional.ofNullable(collection.find(Filters.eq("title", title)).first());
    }

    @Override
    public AthenaCredentials save(AthenaCredentials credentials) {
        if (credentials.id() == null) {
            final var result = collection.insertOne(credentials);
            // The record passed in has no id; the returned copy carries the id MongoDB assigned on
            // insert.
            return credentials.withId(MongoUtils.insertedIdAsString(result));
        }
        // replaceOne is called without upsert, so when no document has this id nothing is written,
        // yet the passed record is still returned.
        collection.replaceOne(MongoUtils.idEq(credentials.id()), credentials);
        return credentials;
    }

    @Override
    public Optional<AthenaCredentials> delete(String id) {
        if (id == null || !org.bson.types.ObjectId.isValid(id)) {
            return Optional.empty();
        }
        // Returns the removed document, so callers can report what was deleted.
        return Optional.ofNullable(collection.findOneAndDelete(MongoUtils.idEq(id)));
    }
}
