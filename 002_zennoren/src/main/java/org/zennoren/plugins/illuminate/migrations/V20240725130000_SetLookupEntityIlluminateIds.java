package org.zennoren.plugins.illuminate.migrations;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.types.ObjectId;
import org.zennoren.plugins.illuminate.lookup.DBLookupEntityMappingService;
import org.zennoren.plugins.illuminate.lookup.LookupEntityMapping;
import org.graylog2.database.MongoConnection;
import org.graylog2.lookup.db.DBCacheService;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.migrations.Migration;

/**
 * The lookup tables, caches and data adapters that Illuminate created are tied to the bundle's ids
 * by their mappings. Entities created before they carried the Illuminate scope get it, so that
 * users cannot edit them; entities that no longer exist are skipped.
 */
public class V20240725130000_SetLookupEntityIlluminateIds extends Migration {
    static final String ILLUMINATE_SCOPE = "ILLUMINATE";

    private final DBLookupEntityMappingService mappingService;
    private final MongoDatabase database;

    @Inject
    public V20240725130000_SetLookupEntityIlluminateIds(DBLookupEntityMappingService mappingService, MongoConnection mongoConnection) {
        this.mappingService = mappingService;
        this.database = mongoConnection.getMongoDatabase();
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-07-25T13:00:00Z");
    }

    @Override
    public void upgrade() {
        try (var mappings = mappingService.streamAll()) {
            mappings.forEach(mapping -> {
                setScope(DBLookupTableService.COLLECTION_NAME, mapping.lookupTableObjectId());
                setScope(DBCacheService.COLLECTION_NAME, mapping.cacheObjectId());
                setScope(DBDataAdapterService.COLLECTION_NAME, mapping.dataAdapterObjectId());
            });
        }
    }

    private void setScope(String collection, String id) {
        if (id != null && ObjectId.isValid(id)) {
            database.getCollection(collection).updateOne(Filters.and(Filters.eq("_id", new ObjectId(id)), Filters.ne("scope", ILLUMINATE_SCOPE)),
                    Updates.set("scope", ILLUMINATE_SCOPE));
        }
    }
}
