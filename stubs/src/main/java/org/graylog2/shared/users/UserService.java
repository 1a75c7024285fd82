// Stand-in for the host server's user service: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.users;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.database.users.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Reads the users of the "users" collection (_id, username). */
@Singleton
public class UserService {
    public static final String COLLECTION_NAME = "users";

    private final MongoConnection mongoConnection;

    @Inject
    public UserService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    private com.mongodb.client.MongoCollection<Document> users() {
        return mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    public User loadById(String id) {
        if (!ObjectId.isValid(id)) {
            return null;
        }
        final Document doc = users().find(Filters.eq("_id", new ObjectId(id))).first();
        return doc == null ? null : toUser(doc);
    }

    /** The user with this username, or null. */
    public User load(String username) {
        final Document doc = users().find(Filters.eq("username", username)).first();
        return doc == null ? null : toUser(doc);
    }

    public List<User> loadAll() {
        return users().find().map(UserService::toUser).into(new ArrayList<>());
    }

    public List<User> loadByIds(Collection<String> ids) {
        final List<ObjectId> objectIds = ids.stream().filter(ObjectId::isValid).map(ObjectId::new).toList();
        return users().find(Filters.in("_id", objectIds)).map(UserService::toUser).into(new ArrayList<>());
    }

    private static User toUser(Document doc) {
        final String id = doc.getObjectId("_id").toHexString();
        final String name = doc.getString("username");
        final String email = doc.getString("email");
        final String fullName = doc.getString("full_name");
        return new User() {
            @Override
            public String getEmail() {
                return email;
            }

            @Override
            public String getFullName() {
                return fullName != null ? fullName : name;
            }

            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }
}
