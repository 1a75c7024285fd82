// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The content packs that the host stores, one document per revision. */
@Singleton
public class ContentPackPersistenceService {
    public static final String COLLECTION_NAME = "content_packs";

    private final MongoCollection<Document> collection;
    private final ObjectMapper objectMapper;

    @Inject
    public ContentPackPersistenceService(MongoCollections mongoCollections, ObjectMapper objectMapper) {
        this.collection = mongoCollections.nonEntityCollection(COLLECTION_NAME, Document.class);
        this.objectMapper = objectMapper;
    }

    /** Stores the revision; empty when that revision of the pack is stored already. */
    public Optional<ContentPackV1> insert(ContentPackV1 contentPack) {
        if (collection.find(Filters.and(Filters.eq("id", contentPack.id().id()), Filters.eq("rev", contentPack.revision()))).first() != null) {
            return Optional.empty();
        }
        collection.insertOne(new Document(objectMapper.convertValue(contentPack, new TypeReference<Map<String, Object>>() {})));
        return Optional.of(contentPack);
    }

    public Set<ContentPackV1> findAllById(ModelId id) {
        final Set<ContentPackV1> packs = new HashSet<>();
        for (Document document : collection.find(Filters.eq("id", id.id())).projection(new Document("_id", 0))) {
            packs.add(objectMapper.convertValue(document, ContentPackV1.class));
        }
        return packs;
    }

    /** Deletes every revision of the pack; gives how many. */
    public long deleteById(ModelId id) {
        return collection.deleteMany(Filters.eq("id", id.id())).getDeletedCount();
    }

    public AggregateIterable<Document> aggregate(List<? extends Bson> pipeline) {
        return collection.aggregate(pipeline);
    }
}
