/*
 * Declares the report plugin's permission strings and registers them with their report-level
 * capabilities through the PluginPermissions interface. Read and download permissions map to view,
 * update and e-mail to manage, and delete to own. Create and the two configuration permissions
 * carry no capability. The class supplies no builtin roles and no reader base permissions, and
 * managerPermissions returns the plain strings of every permission in the set.
 */
package org.zennoren.plugins.report.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.grn.GRNTypes;
import org.zennoren.security.authzroles.BuiltinRole;
import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class ReportRestPermissions implements PluginPermissions {

    public static final String REPORT_READ = "report:read";
    public static final String REPORT_CREATE = "report:create";
    public static final String REPORT_DELETE = "report:delete";
    public static final String REPORT_UPDATE = "report:update";
    public static final String REPORT_DOWNLOAD = "report:download";
    public static final String REPORT_EMAIL = "report:email";
    public static final String REPORT_CONFIGURATION_READ = "report_configuration:read";
    public static final String REPORT_CONFIGURATION_EDIT = "report_configuration:edit";

    /**
     * An instance field, so each new instance builds its own set. The capability attached to each
     * entry decides which access level on a report implies that permission.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(REPORT_READ, "Read available report").withViewCapabilityFor(GRNTypes.REPORT),
            Permission.create(REPORT_CREATE, "Create new report"),
            Permission.create(REPORT_DELETE, "Delete report").withOwnCapabilityFor(GRNTypes.REPORT),
            Permission.create(REPORT_UPDATE, "Update report").withManageCapabilityFor(GRNTypes.REPORT),
            Permission.create(REPORT_DOWNLOAD, "Download report").withViewCapabilityFor(GRNTypes.REPORT),
            Permission.create(REPORT_EMAIL, "Send report email").withManageCapabilityFor(GRNTypes.REPORT),
            Permission.create(REPORT_CONFIGURATION_READ, "View reporting configuration"),
            Permission.create(REPORT_CONFIGURATION_EDIT, "Edit reporting configuration")
    );

    /**
     * Built from an empty builder, so builtinRoles always returns an empty set.
     */
    private static final ImmutableSet<BuiltinRole> BUILTIN_ROLES = ImmutableSet.<BuiltinRole>builder()
            .build();

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // An empty set, so readers receive no report permissions by default.
        return Set.of();
    }

    @Override
    public Set<BuiltinRole> builtinRoles() {
        return BUILTIN_ROLES;
    }

    /**
     * Builds a fresh instance and maps each of its eight permissions to its string, for example
     * "report:read" and "report_configuration:edit", returning them as a set.
     */
    public Set<String> managerPermissions() {
        return new ReportRestPermissions()
                .permissions()
                .stream()
                .map(Permission::permission)
                .collect(Collectors.toSet());
    }
}
