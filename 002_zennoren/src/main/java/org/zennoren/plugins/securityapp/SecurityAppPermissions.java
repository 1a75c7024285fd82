/*
 * Declares the security application's single top-level permission and the fixed built-in roles
 * offered for assignment. Each role pairs a name and description with an immutable set of
 * permission strings. Manager and admin roles take whole permission sets from the feature-specific
 * permission classes, while reader roles spell out individual read strings. All thirteen roles
 * include "graylog_security:read", the permission to view the application. The PluginPermissions
 * methods hand out these fixed sets and add nothing to the base reader permissions.
 */
package org.zennoren.plugins.securityapp;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.anomaly.AnomalyDetectionPermissions;
import org.zennoren.plugins.securityapp.asset.rest.AssetPermissions;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedurePermissions;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventPermissions;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationPermissions;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRulePermissions;
import org.zennoren.security.authzroles.BuiltinRole;
import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class SecurityAppPermissions implements PluginPermissions {
    public static final String GRAYLOG_SECURITY_READ = "graylog_security:read";
    private static final Permission GRAYLOG_SECURITY_READ_PERMISSION = Permission.create(GRAYLOG_SECURITY_READ, "View Security application");
    /**
     * Per-instance set holding only the view permission with its description; ALL below is the
     * matching set of bare permission strings.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(GRAYLOG_SECURITY_READ_PERMISSION);
    public static final Set<String> ALL = ImmutableSet.of(GRAYLOG_SECURITY_READ);

    /**
     * Built once, during class initialization, from the ALL sets of the imported permission
     * classes, so those classes are initialized first. ImmutableSet.builder drops repeated
     * strings, so overlap between the added sets leaves a single copy. Security Admin is the union
     * of the view permission and all six feature ALL sets; each feature manager role adds just one
     * of them. Reader roles list their strings directly, so renaming a permission in a feature
     * class does not change them here. For example, both Security Reader and Investigations Reader
     * get "streams:read:datastream:gl-security-investigations-metrics", built from the constant in
     * SecurityAppConfiguration.
     */
    private static final Set<BuiltinRole> BUILT_IN_ROLES = ImmutableSet.of(
            BuiltinRole.create("Security Admin",
                    "Grants read/write access to all Security features (built-in)",
                    ImmutableSet.<String>builder()
                    .add(GRAYLOG_SECURITY_READ)
                    .addAll(AnomalyDetectionPermissions.ALL)
                    .addAll(SigmaRulePermissions.ALL)
                    .addAll(InvestigationPermissions.ALL)
                    .addAll(AssetPermissions.ALL)
                    .addAll(SecurityEventPermissions.ALL)
                    .addAll(EventProcedurePermissions.ALL)
                    .build()),
            BuiltinRole.create("Security Reader",
                    "Grants read access to all Security features (built-in)",
                    ImmutableSet.<String>builder()
                    .add(GRAYLOG_SECURITY_READ)
                    .add("anomaly_configuration:read")
                    .add("sigma_rules:read")
                    .add("sigma_repository:read")
                    .add("investigations:read")
                    .add("streams:read:datastream:" + SecurityAppConfiguration.DEFAULT_SECURITY_INVESTIGATIONS_METRICS_DATA_STREAM)
                    .add("asset:read")
                    .add("event_procedures:read")
                    .add("event_procedure_steps:read")
                    .build()),
            BuiltinRole.create("Anomaly Detection Reader",
                    "Grants read access to Anomaly Detection configurations (built-in)",
                    ImmutableSet.of(
                            GRAYLOG_SECURITY_READ,
                            "anomaly_configuration:read"
                    )),
            BuiltinRole.create("Anomaly Detection Manager",
                    "Grants full control over Anomaly Detection configurations (built-in)",
                    ImmutableSet.<String>builder()
                    .add(GRAYLOG_SECURITY_READ)
                    .addAll(AnomalyDetectionPermissions.ALL)
                    .build()),
            BuiltinRole.create("Investigations Reader",
                    "Grants read access to Investigations (built-in)",
                    ImmutableSet.of(
                            GRAYLOG_SECURITY_READ,
                            "investigations:read",
                            "streams:read:datastream:" + SecurityAppConfiguration.DEFAULT_SECURITY_INVESTIGATIONS_METRICS_DATA_STREAM
                    )),
            BuiltinRole.create("Investigations Manager",
                    "Grants full control over Investigations (built-in)",
                    ImmutableSet.<String>builder()
                    .add(GRAYLOG_SECURITY_READ)
                    .addAll(InvestigationPermissions.ALL)
                    .build()),
            BuiltinRole.create("Sigma Rule Reader",
                   "Grants read-only access to Sigma rules and repositories (built-in)",
                   ImmutableSet.of(
                           GRAYLOG_SECURITY_READ,
                           "sigma_rules:read",
                           "sigma_repository:read"
                   )),
            BuiltinRole.create("Sigma Rule Creator",
                    "Allows creation of Sigma Rules (built-in)",
                    ImmutableSet.of(
                            GRAYLOG_SECURITY_READ,
                            "sigma_rules:create"
                    )),
            BuiltinRole.create("Sigma Rule Manager",
                    "Grants read/write access to Sigma rules and repositories (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .addAll(SigmaRulePermissions.ALL)
                            .build()),
           BuiltinRole.create("Asset Reader",
                   "Grants read-only access to Assets (built-in)",
                   ImmutableSet.of(
                           GRAYLOG_SECURITY_READ,
                           "asset:read"
                   )),
           BuiltinRole.create("Asset Manager",
                   "Grants read/write access to Assets (built-in)",
                   ImmutableSet.<String>builder()
                           .add(GRAYLOG_SECURITY_READ)
                           .addAll(AssetPermissions.ALL)
                           .build()),
            BuiltinRole.create("Security Events Reader",
                    "Grants read-only access to Security Events (built-in)",
                    ImmutableSet.<String>builder()
                    .add(GRAYLOG_SECURITY_READ)
                    .add("event_procedures:read")
                    .add("event_procedure_steps:read")
                    .build()),
            BuiltinRole.create("Security Events Manager",
                    "Grants read/write access to Security Events (built-in)",
                    ImmutableSet.<String>builder()
                    .add(GRAYLOG_SECURITY_READ)
                    .addAll(SecurityEventPermissions.ALL)
                    .addAll(EventProcedurePermissions.ALL)
                    .build())
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // Empty, so this plugin adds nothing to the permissions every reader receives.
        return Collections.emptySet();
    }

    @Override
    public Set<String> allPermissions() {
        // Builds a new instance and maps each Permission to its string, which yields just
        // "graylog_security:read". Strings that appear only in the roles above are not included.
        return new SecurityAppPermissions().permissions().stream().map(Permission::permission).collect(Collectors.toSet());
    }

    @Override
    public Set<BuiltinRole> builtinRoles() {
        // Returns the same immutable set each time, created once at class initialization.
        return BUILT_IN_ROLES;
    }
}
