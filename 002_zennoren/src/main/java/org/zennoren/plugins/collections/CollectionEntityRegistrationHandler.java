/*
 * Reacts to an entity being unregistered by removing its GRN string from the entities array of
 * each document in "collections". It works on raw BSON Documents rather than CollectionDTO.
 * CollectionsService and CollectionDTO reuse COLLECTION_NAME and FIELD_ENTITIES from here, so all
 * three address the same stored field.
 */
package org.zennoren.plugins.collections;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import org.bson.Document;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.zennoren.grn.GRN;
import org.zennoren.security.entities.EntityRegistrationHandler;

/**
 * Takes an entity that is unregistered (deleted) out of every collection that lists it.
 */
public class CollectionEntityRegistrationHandler implements EntityRegistrationHandler {
    public static final String COLLECTION_NAME = "collections";
    public static final String FIELD_ENTITIES = "entities";

    private final MongoCollection<Document> collections;

    @Inject
    public CollectionEntityRegistrationHandler(MongoCollections mongoCollections) {
        this.collections = mongoCollections.nonEntityCollection(COLLECTION_NAME, Document.class);
    }

    @Override
    public void handleUnregistration(GRN entity) {
        // The filter limits the write to documents that hold the GRN, and pull removes each
        // matching element. An entity held by no collection matches nothing and changes nothing.
        collections.updateMany(Filters.eq(FIELD_ENTITIES, entity.toString()), Updates.pull(FIELD_ENTITIES, entity.toString()));
    }
}
