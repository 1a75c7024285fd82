package org.zennoren.plugins.datalake.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;
import org.zennoren.security.authzroles.BuiltinRole;

/**
 * The permissions of the Data Lake resources, each a "resource:action" string, and the built-in
 * "Data Lake User" role that holds the ones for working with Data Lake data.
 */
public class DataLakeRestPermissions implements PluginPermissions {
    public static final String DATA_LAKE_READ = "data_lake:read";
    public static final String DATA_LAKE_CONFIG_UPDATE = "data_lake_config:update";
    public static final String DATA_LAKE_ARCHIVE_RESTORE = "data_lake_archive:restore";
    public static final String DATA_LAKE_ARCHIVE_DELETE = "data_lake_archive:delete";
    public static final String DATA_LAKE_BACKEND_CONFIG_READ = "data_lake_backend_config:read";
    public static final String DATA_LAKE_BACKEND_CONFIG_UPDATE = "data_lake_backend_config:update";
    public static final String DATA_LAKE_BACKEND_CONFIG_DELETE = "data_lake_backend_config:delete";

    public static final String DATA_LAKE_USER_ROLE_NAME = "Data Lake User";

    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(DATA_LAKE_READ, "Read Data Lake archives and streams"),
            Permission.create(DATA_LAKE_CONFIG_UPDATE, "Update the Data Lake configuration of streams"),
            Permission.create(DATA_LAKE_ARCHIVE_RESTORE, "Retrieve data from the Data Lake"),
            Permission.create(DATA_LAKE_ARCHIVE_DELETE, "Delete data from the Data Lake"),
            Permission.create(DATA_LAKE_BACKEND_CONFIG_READ, "Read Data Lake backends"),
            Permission.create(DATA_LAKE_BACKEND_CONFIG_UPDATE, "Create and update Data Lake backends"),
            Permission.create(DATA_LAKE_BACKEND_CONFIG_DELETE, "Delete Data Lake backends")
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }

    @Override
    public Set<BuiltinRole> builtinRoles() {
        return Set.of(getDataLakeUser());
    }

    public Set<String> allPermissions() {
        return permissions.stream().map(Permission::permission).collect(Collectors.toSet());
    }

    /**
     * Reads, retrieves and deletes Data Lake data and sets which streams go to the Data Lake; the
     * backends stay with the administrators.
     */
    public static BuiltinRole getDataLakeUser() {
        return BuiltinRole.create(DATA_LAKE_USER_ROLE_NAME, "Grants access to the Data Lake",
                Set.of(DATA_LAKE_READ, DATA_LAKE_CONFIG_UPDATE, DATA_LAKE_ARCHIVE_RESTORE, DATA_LAKE_ARCHIVE_DELETE));
    }
}
