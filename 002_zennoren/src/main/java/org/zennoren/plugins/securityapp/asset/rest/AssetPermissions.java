/*
 * Declares the five asset permission names and registers them with the plugin permission system,
 * granting none of them to the reader base set.
 */
package org.zennoren.plugins.securityapp.asset.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class AssetPermissions implements PluginPermissions {
    public static final String ASSET_CREATE = "asset:create";
    public static final String ASSET_EDIT = "asset:edit";
    public static final String ASSET_READ = "asset:read";
    public static final String ASSET_DELETE = "asset:delete";
    public static final String MANAGE_VULNERABILITY_SCANNERS = "asset:manage_vulnerability_scanners";

    /**
     * Plain string form of the same five names, for code that works with names instead of
     * Permission objects; keep it in step with the set below.
     */
    public static final Set<String> ALL = ImmutableSet.of(
            ASSET_CREATE,
            ASSET_EDIT,
            ASSET_READ,
            ASSET_DELETE,
            MANAGE_VULNERABILITY_SCANNERS
    );

    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(ASSET_CREATE, ""),
            Permission.create(ASSET_EDIT, ""),
            Permission.create(ASSET_READ, ""),
            Permission.create(ASSET_DELETE, ""),
            Permission.create(MANAGE_VULNERABILITY_SCANNERS, "")
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    /**
     * Empty, so no asset permission is part of the reader base permissions.
     */
    @Override
    public Set<Permission> readerBasePermissions() {
        return Collections.emptySet();
    }
}
