/*
 * Declares the security app's permissions as three Permission objects, each pairing a permission
 * string with a description, and reports them through permissions(). readerBasePermissions grants
 * nothing, and allPermissions gives just the permission strings.
 */
package org.zennoren.plugins.securityapp;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class SecurityAppPermissions implements PluginPermissions {

    // Grants access to the Graylog Security application overall
    public static final String GRAYLOG_SECURITY_READ = "graylog_security:read";

    /**
     * These two strings have no "graylog_security:" prefix, unlike GRAYLOG_SECURITY_READ.
     */
    public static final String ANOMALY_CONFIGURATION_EDIT = "anomaly_configuration:edit";
    public static final String ANOMALY_CONFIGURATION_READ = "anomaly_configuration:read";

    private final static Permission GRAYLOG_SECURITY_READ_PERMISSION = Permission.create(
            GRAYLOG_SECURITY_READ, "View Graylog Security application");
    private final static Permission ANOMALY_CONFIGURATION_EDIT_PERMISSION = Permission.create(
            ANOMALY_CONFIGURATION_EDIT, "Edit Anomaly Detection configuration");
    private final static Permission ANOMALY_CONFIGURATION_READ_PERMISSION = Permission.create(
            ANOMALY_CONFIGURATION_READ, "View Anomaly Detection configuration");

    /**
     * An ImmutableSet, so the set returned by permissions() cannot be changed by callers.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            GRAYLOG_SECURITY_READ_PERMISSION,
            ANOMALY_CONFIGURATION_EDIT_PERMISSION,
            ANOMALY_CONFIGURATION_READ_PERMISSION
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // An empty set gives reader users none of this app's permissions by default.
        return Collections.emptySet();
    }


    /**
     * Each call builds a fresh set of the three strings: "graylog_security:read",
     * "anomaly_configuration:edit" and "anomaly_configuration:read".
     */
    public Set<String> allPermissions() {
        return new SecurityAppPermissions()
                .permissions()
                .stream()
                .map(Permission::permission)
                .collect(Collectors.toSet());
    }
}
