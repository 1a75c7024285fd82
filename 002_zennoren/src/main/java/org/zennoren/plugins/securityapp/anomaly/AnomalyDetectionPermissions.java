/*
 * Declares the plugin's two permissions, editing and viewing anomaly detection configuration, both
 * as Permission objects with descriptions and as raw name strings.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class AnomalyDetectionPermissions implements PluginPermissions {
    public static final String ANOMALY_CONFIGURATION_EDIT = "anomaly_configuration:edit";
    public static final String ANOMALY_CONFIGURATION_READ = "anomaly_configuration:read";

    private static final Permission ANOMALY_CONFIGURATION_EDIT_PERMISSION = Permission.create(ANOMALY_CONFIGURATION_EDIT, "Edit Anomaly Detection configuration");
    private static final Permission ANOMALY_CONFIGURATION_READ_PERMISSION = Permission.create(ANOMALY_CONFIGURATION_READ, "View Anomaly Detection configuration");

    /**
     * Instance set returned by permissions(); it holds the same two entries whose names are listed
     * in ALL.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            ANOMALY_CONFIGURATION_EDIT_PERMISSION,
            ANOMALY_CONFIGURATION_READ_PERMISSION
    );

    /**
     * Static set of the raw permission names, usable where a string set is needed without an
     * instance.
     */
    public static final Set<String> ALL = ImmutableSet.of(
            ANOMALY_CONFIGURATION_EDIT,
            ANOMALY_CONFIGURATION_READ
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    /**
     * Empty, so this plugin adds no permission to the reader base set.
     */
    @Override
    public Set<Permission> readerBasePermissions() {
        return Collections.emptySet();
    }
}
