// Stand-in for the host server's event definition store: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import jakarta.inject.Inject;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Event definitions in the "event_definitions" collection, keyed by their ObjectId. */
public class DBEventDefinitionService {
    public static final String COLLECTION_NAME = "event_definitions";

    private final MongoCollection<Document> collection;
    private final ObjectMapper objectMapper;

    @Inject
    public DBEventDefinitionService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
        this.objectMapper = objectMapper.copy().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public Optional<EventDefinitionDto> get(String id) {
        if (id == null || !ObjectId.isValid(id)) {
            return Optional.empty();
        }
        return Optional.ofNullable(collection.find(Filters.eq("_id", new ObjectId(id))).first()).map(this::toDto);
    }

    /** The definitions matching a query on the stored documents; the caller closes the stream. */
    public Stream<EventDefinitionDto> streamByQuery(Bson query) {
        return StreamSupport.stream(collection.find(query).spliterator(), false).map(this::toDto);
    }

    /** Stores the definition (a new ObjectId when it has no id) and returns it as stored. */
    public EventDefinitionDto save(EventDefinitionDto dto) {
        final ObjectId id = dto.id() == null ? new ObjectId() : new ObjectId(dto.id());
        final Map<String, Object> fields = objectMapper.convertValue(dto, objectMapper.getTypeFactory()
                .constructMapType(LinkedHashMap.class, String.class, Object.class));
        fields.remove("id");
        final Document document = new Document(fields).append("_id", id);
        collection.replaceOne(Filters.eq("_id", id), document, new ReplaceOptions().upsert(true));
        return get(id.toHexString()).orElseThrow();
    }

    /** Deletes the definition of that id; the number deleted. */
    public int delete(String id) {
        if (id == null || !ObjectId.isValid(id)) {
            return 0;
        }
        return (int) collection.deleteOne(Filters.eq("_id", new ObjectId(id))).getDeletedCount();
    }

    private EventDefinitionDto toDto(Document document) {
        final Map<String, Object> fields = new LinkedHashMap<>(document);
        fields.put("id", document.getObjectId("_id").toHexString());
        fields.remove("_id");
        return objectMapper.convertValue(fields, EventDefinitionDto.class);
    }
}
