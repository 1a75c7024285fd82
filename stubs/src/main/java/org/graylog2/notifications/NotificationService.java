// Stand-in for the host server's notification service: the server that loads the plug-ins is not part of this project.
package org.graylog2.notifications;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the system notifications in the "notifications" collection, at most one of each type and key. */
@Singleton
public class NotificationService {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);
    public static final String COLLECTION_NAME = "notifications";

    private final MongoCollection<Document> collection;

    @Inject
    public NotificationService(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    public Notification buildNow() {
        return new Notification();
    }

    /** Stores the notification unless one of its type and key is already there; true when stored. */
    public boolean publishIfFirst(Notification notification) {
        final String type = notification.getType().name();
        if (collection.find(Filters.and(Filters.eq("type", type), Filters.eq("key", notification.getKey()))).first() != null) {
            return false;
        }
        collection.insertOne(new Document("type", type)
                .append("key", notification.getKey())
                .append("severity", notification.getSeverity().name())
                .append("node_id", notification.getNodeId())
                .append("timestamp", notification.getTimestamp().toDate())
                .append("details", new Document(notification.getDetails())));
        LOG.info("System notification {}: {}", type, notification.getDetails());
        return true;
    }

    /** Removes the notification of the type with the key; true when there was one. */
    public boolean fixed(Notification.Type type, String key) {
        return collection.deleteMany(Filters.and(Filters.eq("type", type.name()), Filters.eq("key", key))).getDeletedCount() > 0;
    }

    /** Removes the notifications of the type that carry no key; true when there was one. */
    public boolean fixed(Notification.Type type) {
        return collection.deleteMany(Filters.and(Filters.eq("type", type.name()), Filters.eq("key", null))).getDeletedCount() > 0;
    }

    /** Removes every notification of the type; gives how many were removed. */
    public int destroyAllByType(Notification.Type type) {
        return (int) collection.deleteMany(Filters.eq("type", type.name())).getDeletedCount();
    }
}
