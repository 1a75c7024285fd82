/*
 * Declares the three permission strings for licenses (create, read and delete) and hands them to
 * the plugin framework as a fixed set, each with a description.
 */
package org.zennoren.plugins.license.permissions;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * The permissions the license REST resource checks.
 */
public class LicenseRestPermissions implements PluginPermissions {
    public static final String LICENSES_CREATE = "licenses:create";
    public static final String LICENSES_READ = "licenses:read";
    public static final String LICENSES_DELETE = "licenses:delete";

    /**
     * Built once per instance and immutable, so the same set is returned on every call.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(LICENSES_CREATE, "Install licenses"),
            Permission.create(LICENSES_READ, "Read licenses and their status"),
            Permission.create(LICENSES_DELETE, "Delete licenses and contracts")
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    /**
     * Empty, so the reader base set gains none of these permissions; each one has to be granted on
     * purpose.
     */
    @Override
    public Set<Permission> readerBasePermissions() {
        return ImmutableSet.of();
    }
}
