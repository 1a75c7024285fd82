/*
 * Defines the security app's one own permission and four built-in roles for the plugin permission
 * system. The roles combine that read permission with permission sets from the anomaly detection
 * and Sigma rule modules, plus literal read strings. The interface methods return these constants,
 * and readers get no base permissions from this plugin.
 */
package org.zennoren.plugins.securityapp;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.anomaly.AnomalyDetectionPermissions;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRulePermissions;
import org.zennoren.security.authzroles.BuiltinRole;
import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class SecurityAppPermissions implements PluginPermissions {
    public static final String GRAYLOG_SECURITY_READ = "graylog_security:read";

    private static final Permission GRAYLOG_SECURITY_READ_PERMISSION = Permission.create(GRAYLOG_SECURITY_READ, "View Graylog Security application");
    /**
     * Per-instance set holding only the app's read permission; permissions and allPermissions both
     * come from it.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            GRAYLOG_SECURITY_READ_PERMISSION
    );
    /**
     * Plain permission strings, for code that needs names rather than Permission objects.
     */
    public static final Set<String> ALL = ImmutableSet.of(
            GRAYLOG_SECURITY_READ
    );
    /**
     * Admin and Anomaly Detection Manager take every anomaly permission, and Admin every Sigma
     * permission, through the ALL sets. The reader roles name single read strings directly, so new
     * entries in those ALL sets do not reach them.
     */
    private static final Set<BuiltinRole> BUILT_IN_ROLES = ImmutableSet.of(
            BuiltinRole.create(
                    "Security Admin",
                    "Grants read/write access to all Graylog Security features (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .addAll(AnomalyDetectionPermissions.ALL)
                            .addAll(SigmaRulePermissions.ALL)
                            .build()
                    ),
            BuiltinRole.create(
                    "Security Reader",
                    "Grants read access to all Graylog Security features (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .add("anomaly_configuration:read")
                            .add("sigma_rules:read")
                            .build()
            ),
            BuiltinRole.create(
                    "Anomaly Detection Reader",
                    "Grants read access to Graylog Anomaly Detection configurations (built-in)",
                    ImmutableSet.of(GRAYLOG_SECURITY_READ, "anomaly_configuration:read")
            ),
            BuiltinRole.create(
                    "Anomaly Detection Manager",
                    "Grants full control over Graylog Anomaly Detection configurations (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .addAll(AnomalyDetectionPermissions.ALL)
                            .build()
            )
    );

    @Override
    public Set<Permission> permissions() {
        return this.permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // Empty, so this plugin adds nothing to what every reader is granted by default.
        return Collections.emptySet();
    }

    @Override
    public Set<String> allPermissions() {
        // Builds a fresh instance and maps its Permission objects to their strings, which yields a
        // set holding only graylog_security:read.
        return new SecurityAppPermissions().permissions().stream().map(Permission::permission).collect(Collectors.toSet());
    }

    @Override
    public Set<BuiltinRole> builtinRoles() {
        return BUILT_IN_ROLES;
    }
}
