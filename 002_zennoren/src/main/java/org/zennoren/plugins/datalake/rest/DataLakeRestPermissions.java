package org.zennoren.plugins.datawarehouse.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class DataWarehouseRestPermissions implements PluginPermissions {

    public static final String DATA_WAREHOUSE_CONFIG_READ = "data_warehouse_config:read";
    public static final String DATA_WAREHOUSE_CONFIG_UPDATE = "data_warehouse_config:update";
    public static final String DATA_WAREHOUSE_RESTORE = "data_warehouse_archive:restore";
    public static final String DATA_WAREHOUSE_DELETE = "data_warehouse_archive:delete";

    /**
     * Each key is a "resource:action" string; this set is the single list of the four permissions
     * the plugin registers.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(DATA_WAREHOUSE_CONFIG_READ, "Read data warehouse config"),
            Permission.create(DATA_WAREHOUSE_CONFIG_UPDATE, "Update data warehouse config"),
            Permission.create(DATA_WAREHOUSE_RESTORE, "Restore data warehouse archive"),
            Permission.create(DATA_WAREHOUSE_DELETE, "Delete data from data warehouse archive")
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
    public Set<String> allPermissions() {
        // Reads a fresh instance's set, mapped to plain key strings, e.g.
        // "data_warehouse_config:read". Any new permission constant must also be added to the set
        // above to appear here.
        return new DataWarehouseRestPermissions().permissions().stream().map(Permission::permission).collect(Collectors.toSet());
    }
}
