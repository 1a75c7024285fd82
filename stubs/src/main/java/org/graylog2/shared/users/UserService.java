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

    /** Writes the user's roles back; the user must be stored already. */
    public String save(User user) throws org.graylog2.plugin.database.ValidationException {
        if (user.getId() == null || !ObjectId.isValid(user.getId())) {
            throw new org.graylog2.plugin.database.ValidationException("User <" + user.getName() + "> is not stored");
        }
        // Only the "roles" field of the stored record is updated here, whereas the host's own user
        // service saves the user's whole record.
        users().updateOne(Filters.eq("_id", new ObjectId(user.getId())),
                com.mongodb.client.model.Updates.set("roles", new ArrayList<>(user.getRoleIds())));
        return user.getId();
    }

    /** The user with this username, or null. */
    public User load(String username) {
        final Document doc = users().find(Filters.eq("username", username)).first();
        return doc == null ? null : toUser(doc);
    }

    public List<User> loadAll() {
        return users().find().map(UserService::toUser).into(new ArrayList<>());
    }

    /** The users that hold the given role. */
    public Collection<User> loadAllForRole(org.graylog2.shared.users.Role role) {
        return users().find(Filters.in("roles", role.getId(), new ObjectId(role.getId()))).map(UserService::toUser).into(new ArrayList<>());
    }

    public List<User> loadByIds(Collection<String> ids) {
        final List<ObjectId> objectIds = ids.stream().filter(ObjectId::isValid).map(ObjectId::new).toList();
        return users().find(Filters.in("_id", objectIds)).map(UserService::toUser).into(new ArrayList<>());
    }

    /** The user that an auth service provisioned under this (Base64) uid. */
    public java.util.Optional<User> loadByAuthServiceUid(String base64AuthServiceUid) {
        return java.util.Optional.ofNullable(users().find(Filters.eq("auth_service_uid", base64AuthServiceUid)).first())
                .map(UserService::toUser);
    }

    private static User toUser(Document doc) {
        final String id = doc.getObjectId("_id").toHexString();
        final String name = doc.getString("username");
        final String email = doc.getString("email");
        final String fullName = doc.getString("full_name");
        final java.util.Set<String> roleIds = new java.util.HashSet<>(doc.getList("roles", Object.class, List.of())
                .stream().map(String::valueOf).toList());
        return new User() {
            @Override
            public java.util.Set<String> getRoleIds() {
                return java.util.Set.copyOf(roleIds);
            }

            @Override
            public void setRoleIds(java.util.Set<String> newRoleIds) {
                roleIds.clear();
                roleIds.addAll(newRoleIds);
            }

            @Override
            public String getEmail() {
                return email;
            }

            @Override
            public String getFullName() {
                return fullName != null ? fullName : name;
            }

            @Override
            public boolean isServiceAccount() {
                return Boolean.TRUE.equals(doc.getBoolean("service_account"));
            }

            @Override
            public AccountStatus getAccountStatus() {
                final String status = doc.getString("account_status");
                return status == null ? AccountStatus.ENABLED : AccountStatus.valueOf(status.toUpperCase(java.util.Locale.ROOT));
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
