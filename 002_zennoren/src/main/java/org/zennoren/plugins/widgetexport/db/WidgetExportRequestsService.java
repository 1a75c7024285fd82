/*
 * Stores widget export requests in their own MongoDB collection, with insert, lookup by id and
 * delete by id. A TTL index on the creation time discards old requests without any cleanup call.
 */
package org.zennoren.plugins.widgetexport.db;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.bson.BsonValue;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class WidgetExportRequestsService {
    public static final String COLLECTION_NAME = "widget_export_requests";

    private final MongoCollection<StoredWidgetExportRequest> collection;

    @Inject
    public WidgetExportRequestsService(MongoCollections mongoCollections) {
        // The TTL index created below relies on MongoDB's background task, which removes expired
        // documents periodically, so a request can stay readable a little past the limit, and
        // expiry applies only when created_at holds a date.
        this.collection = mongoCollections.collection(COLLECTION_NAME, StoredWidgetExportRequest.class);

        // Requests expire ten minutes after creation.
        collection.createIndex(Indexes.ascending(StoredWidgetExportRequest.FIELD_CREATED_AT),
                               new IndexOptions().expireAfter(10L, TimeUnit.MINUTES));
    }

    public Optional<ObjectId> save(StoredWidgetExportRequest widgetExportRequest) {
        final InsertOneResult insertOneResult = collection.insertOne(widgetExportRequest);
        final BsonValue insertedId = insertOneResult.getInsertedId();

        // A missing inserted id yields an empty result; an id that is not an ObjectId would make
        // asObjectId throw.
        if (insertedId == null) {
            return Optional.empty();
        }

        return Optional.of(insertedId.asObjectId().getValue());
    }

    public Optional<StoredWidgetExportRequest> get(String id) {
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first());
    }

    public boolean remove(StoredWidgetExportRequest widgetExportRequest) {
        return remove(widgetExportRequest.id());
    }

    public boolean remove(String id) {
        // Returns true only when a document was actually deleted, so removing a request that has
        // already expired gives false.
        return collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount() > 0;
    }
}
