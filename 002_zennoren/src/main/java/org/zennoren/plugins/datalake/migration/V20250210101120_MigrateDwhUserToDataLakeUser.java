/*
 * One-time migration that moves every user with the "Data Warehouse User" role to the built-in
 * data lake user role, creating that role when it is missing, and then removes the old built-in
 * role. upgrade loads both roles, rewrites each user's role id set and saves the user. If any save
 * fails validation, it returns without removing the old role or writing the marker, so the next
 * run repeats the move. A NotFoundException in the try block is logged at debug level and the
 * marker is still written.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.bson.Document;
import org.zennoren.plugins.datalake.rest.DataLakeRestPermissions;
import org.zennoren.security.authzroles.BuiltinRole;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.NotFoundException;
import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.database.ValidationException;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.Role;
import org.graylog2.shared.users.UserService;
import org.graylog2.users.RoleService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20250210101120_MigrateDwhUserToDataLakeUser extends Migration {

    private static final Logger LOG = LoggerFactory.getLogger(V20250210101120_MigrateDwhUserToDataLakeUser.class);
    /**
     * Used both to load the old role and to remove it once every user has been moved.
     */
    public static final String DWH_ROLE_NAME = "Data Warehouse User";


    private final ClusterConfigService configService;
    private final MongoDatabase mongoDatabase;
    private final RoleService roleService;
    private final UserService userService;
    private final MigrationHelpers helpers;

    @Inject
    public V20250210101120_MigrateDwhUserToDataLakeUser(ClusterConfigService configService,
                                                        RoleService roleService,
                                                        UserService userService,
                                                        MigrationHelpers helpers,
                                                        MongoConnection mongoConnection) {
        this.configService = configService;
        this.roleService = roleService;
        this.userService = userService;
        this.helpers = helpers;
        this.mongoDatabase = mongoConnection.getMongoDatabase();
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-02-10T10:11:20Z");
    }

    @Override
    public void upgrade() {
        if (hasBeenRunSuccessfully()) {
            return;
        }

        try {
            // load the data warehouse user role
            Role dataWarehouseUserRole = roleService.load(DWH_ROLE_NAME);
            Role dataLakeUserRole = getOrCreateDataLakeUserRole();

            // load users associated with old role
            Collection<User> users = userService.loadAllForRole(dataWarehouseUserRole);
            // A lambda cannot assign a local variable, so this flag records a failed save while
            // the loop carries on with the remaining users.
            final AtomicBoolean failed = new AtomicBoolean(false);

            users.forEach(user -> {
                //remove old role and add the new one
                Set<String> ruleIds = user.getRoleIds()
                        .stream()
                        .filter(roleId -> !dataWarehouseUserRole.getId().equals(roleId))
                        .collect(Collectors.toSet());
                // Being a set, a user who already held the data lake role ends up with a single
                // entry for it.
                ruleIds.add(dataLakeUserRole.getId());
                user.setRoleIds(ruleIds);
                try {
                    // Users saved before a failure stay changed; on a rerun, filtering out the old
                    // id and adding the new one leaves such a user unchanged.
                    userService.save(user);
                } catch (ValidationException e) {
                    LOG.error("Error while updating user", e);
                    failed.set(true);
                }
            });
            if (failed.get()) {
                LOG.error("Not all users could be updated, keeping old DWH role and retrying on next run");
                return;
            }
            // Reached only when every save succeeded, so the old role is never removed while a
            // user still depends on it.
            helpers.removeBuiltinRole(DWH_ROLE_NAME);
        } catch (NotFoundException ignored) {
            LOG.debug("No users found with old DWH role");
        }

        markMigration();
    }

    /**
     * Loads the role by its built-in name; if it is missing, ensureBuiltinRole creates it and the
     * returned id is loaded. The result is null if that second lookup also fails.
     */
    private Role getOrCreateDataLakeUserRole() {
        BuiltinRole dataLakeUser = DataLakeRestPermissions.getDataLakeUser();
        Role newRole = null;
        try {
            newRole = roleService.load(dataLakeUser.name());
        } catch (NotFoundException e) {
            String roleId = helpers.ensureBuiltinRole(dataLakeUser.name(), dataLakeUser.description(), dataLakeUser.permissions());
            try {
                newRole = roleService.loadById(roleId);
            } catch (NotFoundException ignored) {
            }
        }
        return newRole;
    }

    /*
        The old marker only differs in its package, the class name keeps its "Lake" part.
     */
    private boolean previousMigrationRanSuccessfully() {
        MongoCollection<Document> configCollection = mongoDatabase.getCollection("cluster_config", Document.class);
        // Arguments true, false convert only the package, e.g.
        // "org.zennoren.plugins.datawarehouse.migration.V20250210101120_MigrateDwhUserToDataLakeUser.MigrationCompleted".
        return DataLakeMigrationUtils.oldMarkerExists(configCollection, DataLakeMigrationUtils.convertToOldName(MigrationCompleted.class.getCanonicalName(), true, false));
    }

    private boolean hasBeenRunSuccessfully() {
        return previousMigrationRanSuccessfully()
                || Objects.nonNull(configService.get(MigrationCompleted.class));
    }

    /**
     * Reached after a full move or when the try block hit a NotFoundException, but not after a
     * failed save.
     */
    private void markMigration() {
        configService.write(new MigrationCompleted());
    }

    public record MigrationCompleted() {
    }


}
