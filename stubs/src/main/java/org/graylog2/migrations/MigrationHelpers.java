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

    @Inject
    public MigrationHelpers(MongoConnection mongoConnection) {
        this.roles = mongoConnection.getMongoDatabase().getCollection("roles");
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
}
