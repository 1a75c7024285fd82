// Stand-in for the host server's cluster config service: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.cluster;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.graylog2.database.MongoConnection;

import java.util.Map;

/** Keeps one object per key (the class name as a rule) as JSON in the "cluster_config" collection. */
@Singleton
public class ClusterConfigService {
    public static final String COLLECTION_NAME = "cluster_config";

    private final MongoCollection<Document> collection;
    private final ObjectMapper objectMapper;

    @Inject
    public ClusterConfigService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
        this.objectMapper = objectMapper;
    }

    public <T> T get(Class<T> type) {
        return get(key(type), type);
    }

    public <T> T get(String key, Class<T> type) {
        final Document document = collection.find(Filters.eq("type", key)).first();
        if (document == null || document.get("payload") == null) {
            return null;
        }
        try {
            return objectMapper.convertValue(document.get("payload", Document.class), type);
        } catch (IllegalArgumentException e) {
            // A payload that cannot be read throws here in this stub, unlike the host's service,
            // which logs the error and gives null.
            throw new IllegalStateException("Cannot read cluster config <" + key + ">", e);
        }
    }

    public <T> T getOrDefault(Class<T> type, T defaultValue) {
        final T value = get(type);
        return value == null ? defaultValue : value;
    }

    public <T> void write(T payload) {
        write(key(payload.getClass()), payload);
    }

    public <T> void write(String key, T payload) {
        final Document document = new Document("type", key)
                .append("payload", new Document(objectMapper.convertValue(payload, Map.class)))
                .append("last_updated", System.currentTimeMillis());
        // This stub only stores the document; the host's service also records the writing node and
        // announces the change to the cluster.
        collection.replaceOne(Filters.eq("type", key), document, new ReplaceOptions().upsert(true));
    }

    public <T> int remove(Class<T> type) {
        return remove(key(type));
    }

    /** The class name; for a generated AutoValue_ class, the name of the class it implements. */
    private static String key(Class<?> type) {
        Class<?> keyType = type;
        while (keyType.getSimpleName().startsWith("AutoValue_") || keyType.getSimpleName().startsWith("$AutoValue_")) {
            keyType = keyType.getSuperclass();
        }
        return keyType.getCanonicalName();
    }

    public int remove(String key) {
        return (int) collection.deleteMany(Filters.eq("type", key)).getDeletedCount();
    }
}
