/*
 * Declares the string permission names for Sigma rules and Sigma repositories and registers them
 * with the plugin permission system, linking three of the rule permissions to entity capabilities.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.securityapp.sigma.SigmaGRNTypes;
import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class SigmaRulePermissions implements PluginPermissions {

    /**
     * Each name has the form domain:action; the REST resource checks rule permissions either by
     * annotation or against a specific rule id, for example sigma_rules:edit for the rule being
     * updated.
     */
    public static final String SIGMA_RULES_CREATE = "sigma_rules:create";
    public static final String SIGMA_RULES_EDIT = "sigma_rules:edit";
    public static final String SIGMA_RULES_READ = "sigma_rules:read";
    public static final String SIGMA_RULES_DELETE = "sigma_rules:delete";
    public static final String SIGMA_RULES_IMPORT = "sigma_rules:import";
    public static final String SIGMA_RULES_UPLOAD = "sigma_rules:upload";

    public static final String REPOSITORY_CREATE = "sigma_repository:create";
    public static final String REPOSITORY_EDIT = "sigma_repository:edit";
    public static final String REPOSITORY_READ = "sigma_repository:read";
    public static final String REPOSITORY_DELETE = "sigma_repository:delete";
    public static final String REPOSITORY_REFRESH = "sigma_repository:refresh";
    public static final String REPOSITORY_IMPORT_ALL = "sigma_repository:import";

    /**
     * Lists the same twelve names as the permissions set below, so a new permission has to be
     * added to both or one of the two views will miss it.
     */
    public static final Set<String> ALL = ImmutableSet.of(
            SIGMA_RULES_CREATE,
            SIGMA_RULES_EDIT,
            SIGMA_RULES_READ,
            SIGMA_RULES_DELETE,
            SIGMA_RULES_IMPORT,
            SIGMA_RULES_UPLOAD,
            REPOSITORY_CREATE,
            REPOSITORY_EDIT,
            REPOSITORY_READ,
            REPOSITORY_DELETE,
            REPOSITORY_REFRESH,
            REPOSITORY_IMPORT_ALL
    );

    /**
     * Only edit, read and delete of rules carry a capability for the sigma rule GRN type (manage,
     * view and own respectively); every entry has an empty description.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(SIGMA_RULES_CREATE, ""),
            Permission.create(SIGMA_RULES_EDIT, "")
                    .withManageCapabilityFor(SigmaGRNTypes.SIGMA_RULE),
            Permission.create(SIGMA_RULES_READ, "")
                    .withViewCapabilityFor(SigmaGRNTypes.SIGMA_RULE),
            Permission.create(SIGMA_RULES_DELETE, "")
                    .withOwnCapabilityFor(SigmaGRNTypes.SIGMA_RULE),
            Permission.create(SIGMA_RULES_IMPORT, ""),
            Permission.create(SIGMA_RULES_UPLOAD, ""),
            Permission.create(REPOSITORY_CREATE, ""),
            Permission.create(REPOSITORY_EDIT, ""),
            Permission.create(REPOSITORY_READ, ""),
            Permission.create(REPOSITORY_DELETE, ""),
            Permission.create(REPOSITORY_REFRESH, ""),
            Permission.create(REPOSITORY_IMPORT_ALL, "")
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    /**
     * Readers get none of these permissions by default.
     */
    @Override
    public Set<Permission> readerBasePermissions() {
        return Collections.emptySet();
    }
}
