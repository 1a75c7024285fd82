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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads the roles of the "roles" collection (_id, name). */
@Singleton
public class RoleService {
    public static final String COLLECTION_NAME = "roles";
    /** The host's built-in roles that plug-ins ask for, by name; the Views Manager may read and change every view and dashboard. */
    private static final Map<String, BuiltInRole> BUILT_IN_ROLES = Map.of(
            "Reader", new BuiltInRole("Grants basic permissions for every user (built-in)", List.of()),
            "Views Manager", new BuiltInRole("Allows reading and changing all views and dashboards (built-in)", List.of("view:*", "dashboards:*")));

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
            final Role role = toRole(doc);
            roles.put(role.getId(), role);
        }
        if (roles.size() < roleIds.size()) {
            throw new NotFoundException("Couldn't find all roles of " + roleIds);
        }
        return roles;
    }

    /** The role with this id. */
    public Role loadById(String roleId) throws NotFoundException {
        final Document doc = roleId == null || !ObjectId.isValid(roleId) ? null
                : mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME).find(Filters.eq("_id", new ObjectId(roleId))).first();
        if (doc == null) {
            throw new NotFoundException("Couldn't find role with id " + roleId);
        }
        return toRole(doc);
    }

    /** The role with this name (any case). */
    public Role load(String roleName) throws NotFoundException {
        BUILT_IN_ROLES.keySet().stream().filter(roleName::equalsIgnoreCase).findFirst().ifPresent(this::builtInRole);
        final Document doc = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME)
                .find(Filters.regex("name", "^" + java.util.regex.Pattern.quote(roleName) + "$", "i")).first();
        if (doc == null) {
            throw new NotFoundException("Couldn't find role " + roleName);
        }
        return toRole(doc);
    }

    private static Role toRole(Document doc) {
        final String id = doc.getObjectId("_id").toHexString();
        final String name = doc.getString("name");
        final Set<String> permissions = new HashSet<>(doc.getList("permissions", String.class, List.of()));
        return new Role() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Set<String> getPermissions() {
                return permissions;
            }
        };
    }

    /** The id of the built-in Reader role, created when missing. */
    public String getReaderRoleObjectId() {
        return builtInRole("Reader").getObjectId("_id").toHexString();
    }

    /** The stored built-in role of this name, created with its description and permissions when missing. */
    private Document builtInRole(String name) {
        final BuiltInRole role = BUILT_IN_ROLES.get(name);
        return mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME).findOneAndUpdate(
                Filters.eq("name", name),
                com.mongodb.client.model.Updates.combine(
                        com.mongodb.client.model.Updates.setOnInsert("description", role.description()),
                        com.mongodb.client.model.Updates.setOnInsert("permissions", role.permissions()),
                        com.mongodb.client.model.Updates.setOnInsert("read_only", true)),
                new com.mongodb.client.model.FindOneAndUpdateOptions().upsert(true)
                        .returnDocument(com.mongodb.client.model.ReturnDocument.AFTER));
    }

    private record BuiltInRole(String description, List<String> permissions) {
    }
}
