package org.zennoren.plugins.traffic;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

/**
 * Remembers, per license or contract (the source), when traffic events were last raised, so that
 * they are throttled. The entries of a source go away with the source.
 */
@Singleton
public class TrafficEventThrottlingTracker {
    public static final String COLLECTION_NAME = "traffic_event_throttling";
    static final String FIELD_SOURCE_ID = "source_id";

    private final MongoCollection<Document> collection;

    @Inject
    public TrafficEventThrottlingTracker(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
        this.collection.createIndex(Indexes.ascending(FIELD_SOURCE_ID));
    }

    /**
     * Forgets the throttling state of a removed license or contract; gives how many entries went.
     */
    public long removeBySourceId(String sourceId) {
        return collection.deleteMany(Filters.eq(FIELD_SOURCE_ID, sourceId)).getDeletedCount();
    }
}
