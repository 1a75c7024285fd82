// Stand-in for the host server's migration helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;
import jakarta.inject.Inject;
import org.bson.Document;
import org.graylog2.database.MongoConnection;

import java.util.ArrayList;
import java.util.Set;

/** Writes the built-in roles that plug-in migrations ask for into the host's "roles" collection. */
public class MigrationHelpers {
    private final MongoCollection<Document> roles;
    private final MongoConnection mongoConnection;

    @Inject
    public MigrationHelpers(MongoConnection mongoConnection) {
        this.roles = mongoConnection.getMongoDatabase().getCollection("roles");
        this.mongoConnection = mongoConnection;
    }

    /** Deletes the built-in role with this name, if there is one. */
    public void removeBuiltinRole(String roleName) {
        roles.deleteOne(Filters.and(Filters.eq("name", roleName), Filters.eq("read_only", true)));
    }

    /** Creates the read-only role or sets its description and permissions; gives its id. */
    public String ensureBuiltinRole(String roleName, String description, Set<String> expectedPermissions) {
        final Document role = roles.findOneAndUpdate(Filters.eq("name", roleName),
                Updates.combine(Updates.set("description", description),
                        Updates.set("permissions", new ArrayList<>(expectedPermissions)),
                        Updates.set("read_only", true)),
                new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
        return role.getObjectId("_id").toHexString();
    }

    /** As ensureUser, marking the user as a service account (one that does not log in through the UI) or not. */
    public String ensureUser(String userName, String password, String firstName, String lastName, String email, Set<String> roleIds,
                             boolean isServiceAccount) {
        final String id = ensureUser(userName, password, firstName, lastName, email, roleIds);
        mongoConnection.getMongoDatabase().getCollection("users")
                .updateOne(Filters.eq("_id", new org.bson.types.ObjectId(id)), com.mongodb.client.model.Updates.set("service_account", isServiceAccount));
        return id;
    }

    /** Creates the user when no user has that name (the password stored as its SHA-256 hex); gives its id. */
    public String ensureUser(String userName, String password, String firstName, String lastName, String email, Set<String> roleIds) {
        final MongoCollection<Document> users = mongoConnection.getMongoDatabase().getCollection("users");
        final Document existing = users.find(Filters.eq("username", userName)).first();
        if (existing != null) {
            return existing.getObjectId("_id").toHexString();
        }
        final Document user = new Document("username", userName)
                .append("password", org.apache.commons.codec.digest.DigestUtils.sha256Hex(password))
                .append("first_name", firstName)
                .append("last_name", lastName)
                .append("full_name", firstName + " " + lastName)
                .append("email", email)
                .append("roles", new ArrayList<>(roleIds));
        users.insertOne(user);
        return user.getObjectId("_id").toHexString();
    }
}
