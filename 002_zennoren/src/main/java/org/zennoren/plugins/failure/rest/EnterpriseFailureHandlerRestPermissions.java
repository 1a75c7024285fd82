/*
 * Declares the three permission strings used by the failure REST resources and registers each with
 * a description. readerBasePermissions returns an empty set, so a reader gets none of them by
 * default and each must be granted explicitly.
 */
package org.zennoren.plugins.failure.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * Reading and changing the failure handling configuration, and reading the stored failures.
 */
public class EnterpriseFailureHandlerRestPermissions implements PluginPermissions {
    public static final String FAILURE_HANDLER_CONFIG_READ = "failure_handler_config:read";
    public static final String FAILURE_HANDLER_CONFIG_EDIT = "failure_handler_config:edit";
    public static final String FAILURES_READ = "failures:read";

    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(FAILURE_HANDLER_CONFIG_READ, "Read the failure handling configuration"),
            Permission.create(FAILURE_HANDLER_CONFIG_EDIT, "Change the failure handling configuration"),
            Permission.create(FAILURES_READ, "Read the stored processing and indexing failures")
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }
}
