/*
 * Defines the permission strings that guard the Illuminate endpoints and registers them with the
 * platform through PluginPermissions. permissions() publishes four described permissions and
 * readerBasePermissions() only the read one. builtinRoles() returns two roles: an admin role
 * holding ALL and a reader role holding only the read permission. ALL carries a fifth string,
 * processing:changestate, which has no Permission entry here, so the admin role grants it although
 * permissions() does not list it.
 */
package org.zennoren.plugins.illuminate.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.zennoren.security.authzroles.BuiltinRole;
import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class BundleManagementRestPermissions implements PluginPermissions {
    public static final String ILLUMINATE_BUNDLE_UPLOAD = "illuminate_bundle_management:upload";
    public static final String ILLUMINATE_BUNDLE_READ = "illuminate_bundle_management:read";
    public static final String ILLUMINATE_BUNDLE_ENABLE = "illuminate_bundle_management:enable";
    public static final String ILLUMINATE_BUNDLE_INSTALL = "illuminate_bundle_management:install";

    /**
     * Serves as the admin role's permission set; a new constant above reaches no role unless it is
     * also added here.
     */
    public static final Set<String> ALL = ImmutableSet.of(
            ILLUMINATE_BUNDLE_UPLOAD,
            ILLUMINATE_BUNDLE_READ,
            ILLUMINATE_BUNDLE_ENABLE,
            ILLUMINATE_BUNDLE_INSTALL,
            "processing:changestate"
    );

    /**
     * Kept as a constant so readerBasePermissions() returns the same read permission.
     */
    private static final Permission READ_PERMISSION = Permission.create(ILLUMINATE_BUNDLE_READ, "Read available Illuminate bundles");
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            READ_PERMISSION,
            Permission.create(ILLUMINATE_BUNDLE_UPLOAD, "Upload Illuminate bundle"),
            Permission.create(ILLUMINATE_BUNDLE_ENABLE, "Enable/Disable Illuminate bundle"),
            Permission.create(ILLUMINATE_BUNDLE_INSTALL, "Install Illuminate bundle")
    );

    private final static Set<BuiltinRole> BUILT_IN_ROLES = ImmutableSet.of(
            BuiltinRole.create(
                    "Illuminate Admin",
                    "Grants read/write access to all Illuminate functionality (built-in)",
                    ImmutableSet.<String>builder().addAll(BundleManagementRestPermissions.ALL).build()
            ),
            BuiltinRole.create(
                    "Illuminate Reader",
                    "Grants read access to all Illuminate functionality (built-in)",
                    ImmutableSet.<String>builder().add(ILLUMINATE_BUNDLE_READ).build()
            )
    );

    @Override
    public Set<Permission> permissions() {
        return this.permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // Builds a new single-element set on each call while reusing the READ_PERMISSION instance.
        return ImmutableSet.of(READ_PERMISSION);
    }

    @Override
    public Set<BuiltinRole> builtinRoles() {
        return BUILT_IN_ROLES;
    }
}
