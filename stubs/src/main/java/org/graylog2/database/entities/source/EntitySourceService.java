// Stand-in for the host server's entity sources: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.entities.source;

import com.mongodb.client.MongoCollection;
import jakarta.inject.Inject;
import org.bson.Document;
import org.graylog2.database.MongoConnection;

import java.util.Optional;

/** Stores where entities came from, in the "entity_sources" collection (one record an entity id). */
public class EntitySourceService {
    private final MongoCollection<Document> collection;

    @Inject
    public EntitySourceService(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getMongoDatabase().getCollection("entity_sources");
    }

    public EntitySource create(EntitySource source) {
        collection.replaceOne(new Document("entity_id", source.entityId()),
                new Document("entity_id", source.entityId()).append("source", source.source()).append("entity_type", source.entityType()),
                new com.mongodb.client.model.ReplaceOptions().upsert(true));
        return source;
    }

    public Optional<EntitySource> getByEntityId(String entityId) {
        return Optional.ofNullable(collection.find(new Document("entity_id", entityId)).first())
                .map(d -> new EntitySource(d.getString("source"), d.getString("entity_id"), d.getString("entity_type")));
    }

    public boolean existsForTypeAndSource(String entityType, String source) {
        return collection.countDocuments(new Document("entity_type", entityType).append("source", source)) > 0;
    }
}
