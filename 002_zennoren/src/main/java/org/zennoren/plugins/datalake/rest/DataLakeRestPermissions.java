package org.zennoren.plugins.datalake.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;
import org.zennoren.security.authzroles.BuiltinRole;

public class DataLakeRestPermissions implements PluginPermissions {

    public static final String DATA_LAKE_READ = "data_lake:read";
    public static final String DATA_LAKE_CONFIG_UPDATE = "data_lake_config:update";
    public static final String DATA_LAKE_BACKEND_CONFIG_READ = "data_lake_backend_config:read";
    public static final String DATA_LAKE_BACKEND_CONFIG_UPDATE = "data_lake_backend_config:update";
    public static final String DATA_LAKE_BACKEND_CONFIG_DELETE = "data_lake_backend_config:delete";
    public static final String DATA_LAKE_ARCHIVE_RESTORE = "data_lake_archive:restore";
    public static final String DATA_LAKE_ARCHIVE_DELETE = "data_lake_archive:delete";

    public static final String DATA_LAKE_USER_ROLE_NAME = "Data Lake User";

    /**
     * Each key is a "resource:action" string; this set is the single list of the permissions
     * the plugin registers.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(DATA_LAKE_READ, "Read data lake archives and streams"),
            Permission.create(DATA_LAKE_CONFIG_UPDATE, "Update the data lake configuration of streams"),
            Permission.create(DATA_LAKE_BACKEND_CONFIG_READ, "Read data lake config"),
            Permission.create(DATA_LAKE_BACKEND_CONFIG_UPDATE, "Update data lake config"),
            Permission.create(DATA_LAKE_BACKEND_CONFIG_DELETE, "Delete data lake backends"),
            Permission.create(DATA_LAKE_ARCHIVE_RESTORE, "Restore data lake archive"),
            Permission.create(DATA_LAKE_ARCHIVE_DELETE, "Delete data from data lake archive")
    );

    @Override
    public Set<Permission> permissions() {
        return this.permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // Empty, so readers get none of these permissions by default; a role must grant them
        // explicitly.
        return Set.of();
    }

    @Override
    public Set<BuiltinRole> builtinRoles() {
        return Set.of(getDataLakeUser());
    }

    @Override
    public Set<String> allPermissions() {
        // Reads a fresh instance's set, mapped to plain key strings, e.g.
        // "data_lake_backend_config:read". Any new permission constant must also be added to the set
        // above to appear here.
        return new DataLakeRestPermissions().permissions().stream().map(Permission::permission).collect(Collectors.toSet());
    }

    /**
     * The built-in role for working with data lake data: reading, retrieving and deleting it and
     * choosing which streams go to the data lake; the backends stay with the administrators.
     */
    public static BuiltinRole getDataLakeUser() {
        return BuiltinRole.create(DATA_LAKE_USER_ROLE_NAME, "Grants access to the Data Lake",
                Set.of(DATA_LAKE_READ, DATA_LAKE_CONFIG_UPDATE, DATA_LAKE_ARCHIVE_RESTORE, DATA_LAKE_ARCHIVE_DELETE));
    }
}
