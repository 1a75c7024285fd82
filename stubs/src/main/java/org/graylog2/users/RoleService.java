// Stand-in for the host server's role service: the server that loads the plug-ins is not part of this project.
package org.graylog2.users;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.NotFoundException;
import org.graylog2.shared.users.Role;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Reads the roles of the "roles" collection (_id, name). */
@Singleton
public class RoleService {
    public static final String COLLECTION_NAME = "roles";

    private final MongoConnection mongoConnection;

    @Inject
    public RoleService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    /** Role id to role; every id must name a stored role. */
    public Map<String, Role> findIdMap(Set<String> roleIds) throws NotFoundException {
        final Map<String, Role> roles = new HashMap<>();
        final var ids = roleIds.stream().filter(ObjectId::isValid).map(ObjectId::new).toList();
        for (Document doc : mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME).find(Filters.in("_id", ids))) {
            final String id = doc.getObjectId("_id").toHexString();
            final String name = doc.getString("name");
            roles.put(id, new Role() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getName() {
                    return name;
                }
            });
        }
        if (roles.size() < roleIds.size()) {
            throw new NotFoundException("Couldn't find all roles of " + roleIds);
        }
        return roles;
    }
}
