// Stand-in for the host server's notification store: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import jakarta.inject.Inject;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Notifications in the "event_notifications" collection, keyed by their ObjectId; configs read by their registered type. */
public class DBNotificationService {
    public static final String COLLECTION_NAME = "event_notifications";

    private final MongoCollection<Document> collection;
    private final ObjectMapper objectMapper;

    @Inject
    public DBNotificationService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
        this.objectMapper = objectMapper.copy().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public Optional<NotificationDto> get(String id) {
        if (id == null || !ObjectId.isValid(id)) {
            return Optional.empty();
        }
        return Optional.ofNullable(collection.find(Filters.eq("_id", new ObjectId(id))).first()).map(document -> {
            final Map<String, Object> fields = new LinkedHashMap<>(document);
            fields.put("id", document.getObjectId("_id").toHexString());
            fields.remove("_id");
            return objectMapper.convertValue(fields, NotificationDto.class);
        });
    }

    /** Stores the notification (a new ObjectId when it has no id) and returns it as stored. */
    public NotificationDto save(NotificationDto dto) {
        final ObjectId id = dto.id() == null ? new ObjectId() : new ObjectId(dto.id());
        final Map<String, Object> fields = objectMapper.convertValue(dto, objectMapper.getTypeFactory()
                .constructMapType(LinkedHashMap.class, String.class, Object.class));
        fields.remove("id");
        collection.replaceOne(Filters.eq("_id", id), new Document(fields).append("_id", id), new ReplaceOptions().upsert(true));
        return get(id.toHexString()).orElseThrow();
    }
}
