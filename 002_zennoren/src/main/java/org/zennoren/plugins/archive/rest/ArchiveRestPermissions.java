/*
 * Declares the permission strings that the archive REST endpoints check and registers them with
 * descriptions as the plugin's permission set. No archive permission is part of the reader base
 * set. A helper returns the bare permission strings of all eight declared permissions.
 */
package org.zennoren.plugins.archive.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class ArchiveRestPermissions implements PluginPermissions {
    public static final String ARCHIVE_READ = "archive:read";
    public static final String ARCHIVE_CREATE = "archive:create";
    public static final String ARCHIVE_RESTORE = "archive:restore";
    public static final String ARCHIVE_DELETE = "archive:delete";

    public static final String ARCHIVE_CONFIG_READ = "archiveconfig:read";
    public static final String ARCHIVE_CONFIG_UPDATE = "archiveconfig:update";

    public static final String ARCHIVE_LICENSE_READ = "archivelicense:read";

    public static final String ARCHIVE_CATALOG_REBUILD = "archivecatalog:rebuild";

    /**
     * Each constant above appears here once with a human-readable description, so all eight are
     * registered.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(ARCHIVE_READ, "Read available archives"),
            Permission.create(ARCHIVE_CREATE, "Create new archive"),
            Permission.create(ARCHIVE_RESTORE, "Restore archived index"),
            Permission.create(ARCHIVE_DELETE, "Delete archive"),
            Permission.create(ARCHIVE_CONFIG_READ, "Read archive config"),
            Permission.create(ARCHIVE_CONFIG_UPDATE, "Update archive config"),
            Permission.create(ARCHIVE_LICENSE_READ, "Read archive license status"),
            Permission.create(ARCHIVE_CATALOG_REBUILD, "Rebuild archive catalog from disk")
    );

    @Override
    public Set<org.graylog2.plugin.security.Permission> permissions() {
        return this.permissions;
    }

    /**
     * Readers get none of these permissions by default; each must be granted explicitly.
     */
    @Override
    public Set<org.graylog2.plugin.security.Permission> readerBasePermissions() {
        return Collections.emptySet();
    }

    /**
     * Builds a fresh instance and maps its permissions to their string ids, giving eight distinct
     * values such as "archive:read" and "archivecatalog:rebuild".
     */
    public Set<String> allPermissions() {
        return new ArchiveRestPermissions().permissions().stream()
                .map(org.graylog2.plugin.security.Permission::permission)
                .collect(Collectors.toSet());
    }
}
