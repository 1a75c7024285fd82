/*
 * Maps a data adapter to a LookupStorage over one collection in the shared MongoDB database, and
 * passes the same Jackson mapper to every storage it hands out.
 */
package org.zennoren.enterprise.integrations.dataadapters.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.lookup.LookupDataAdapter;

/** Gives each data adapter its own table, named after the adapter's id. */
@Singleton
public class LookupStorageFactory {
    /**
     * Prefixed to the adapter id: an adapter with id abc gets the collection lookup_storage_abc.
     */
    static final String COLLECTION_PREFIX = "lookup_storage_";

    private final MongoConnection mongoConnection;
    private final ObjectMapper objectMapper;

    @Inject
    public LookupStorageFactory(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.mongoConnection = mongoConnection;
        this.objectMapper = objectMapper;
    }

    /**
     * Builds a new LookupStorage on each call; calls for the same adapter id point at the same
     * collection.
     */
    public LookupStorage getStorage(LookupDataAdapter dataAdapter) {
        return new LookupStorage(mongoConnection.getMongoDatabase().getCollection(COLLECTION_PREFIX + dataAdapter.id(), Document.class),
                objectMapper);
    }
}
