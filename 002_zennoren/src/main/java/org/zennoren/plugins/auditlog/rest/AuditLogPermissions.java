/*
 * Declares the two permission strings that guard the audit log REST endpoints and hands both, with
 * descriptions, to the permission system; AuditLogStatusResource requires AUDITLOG_STATUS_READ.
 */
package org.zennoren.plugins.auditlog.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * Reading the audit log's status and reading its entries.
 */
public class AuditLogPermissions implements PluginPermissions {
    public static final String AUDITLOG_STATUS_READ = "auditlog_status:read";
    public static final String AUDITLOG_ENTRIES_READ = "auditlog_entries:read";

    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(AUDITLOG_STATUS_READ, "Read the audit log status"),
            Permission.create(AUDITLOG_ENTRIES_READ, "Read the audit log entries")
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // No permission joins the reader base set, so neither one is granted through it and each
        // must be assigned explicitly.
        return Set.of();
    }
}
