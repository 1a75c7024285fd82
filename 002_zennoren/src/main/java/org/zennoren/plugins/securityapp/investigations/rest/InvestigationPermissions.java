/*
 * Declares the investigation permission strings and registers them with the plugin permission
 * system through permissions(). ALL groups the investigation and metrics-stream permissions.
 * readerBasePermissions() picks out of the registered set those granted to each Reader-role user.
 * The RequiresPermissions annotations on the REST resources use these same constants, so changing
 * a string changes both what is checked and what is registered.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class InvestigationPermissions implements PluginPermissions {

    /**
     * The colon-separated parts follow Shiro's wildcard permission format, so investigations:read
     * is matched as a domain part and an action part.
     */
    public static final String INVESTIGATIONS_AI_CONFIG_EDIT = "investigations_ai_config:edit";
    public static final String INVESTIGATIONS_AI_CONFIG_READ = "investigations_ai_config:read";
    public static final String INVESTIGATIONS_CREATE = "investigations:create";
    public static final String INVESTIGATIONS_EDIT = "investigations:edit";
    public static final String INVESTIGATIONS_ARCHIVE = "investigations:archive";
    public static final String INVESTIGATIONS_READ = "investigations:read";
    public static final String INVESTIGATIONS_SUMMARY = "investigations:summary";
    public static final String INVESTIGATIONS_DELETE = "investigations:delete";
    public static final String INVESTIGATIONS_MANAGE = "investigations:manage";

    /**
     * Grants read access on one specific data stream. The last part names that stream and is not
     * an investigation action.
     */
    public static final String DEFAULT_INVESTIGATIONS_METRICS_STREAM_READ = "streams:read:datastream:gl-security-investigations-metrics";

    /**
     * Eight entries. The two AI configuration permissions are not included.
     */
    public static final Set<String> ALL = ImmutableSet.of(INVESTIGATIONS_CREATE, INVESTIGATIONS_EDIT, INVESTIGATIONS_SUMMARY, INVESTIGATIONS_ARCHIVE,
            INVESTIGATIONS_READ, INVESTIGATIONS_DELETE, INVESTIGATIONS_MANAGE, DEFAULT_INVESTIGATIONS_METRICS_STREAM_READ);

    // Permissions that get assigned to each user with the "Reader" role.
    private static final Set<String> READER_BASE_PERMISSION_SELECTION =
            Set.of(INVESTIGATIONS_AI_CONFIG_READ);

    /**
     * Ten registered permissions. Only the two AI configuration entries carry a description; the
     * others are registered with an empty one.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(INVESTIGATIONS_AI_CONFIG_EDIT, "Modify Investigations AI configuration"),
            Permission.create(INVESTIGATIONS_AI_CONFIG_READ, "Read Investigations AI configuration"),
            Permission.create(INVESTIGATIONS_CREATE, ""),
            Permission.create(INVESTIGATIONS_EDIT, ""),
            Permission.create(INVESTIGATIONS_SUMMARY, ""),
            Permission.create(INVESTIGATIONS_ARCHIVE, ""),
            Permission.create(INVESTIGATIONS_READ, ""),
            Permission.create(INVESTIGATIONS_DELETE, ""),
            Permission.create(INVESTIGATIONS_MANAGE, ""),
            Permission.create(DEFAULT_INVESTIGATIONS_METRICS_STREAM_READ, "")
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    /**
     * Filters the registered set by permission string, so each returned Permission is the same
     * object that permissions() holds. With the current selection this yields only the AI
     * configuration read permission. A string added to the selection but not to the registered set
     * is left out without any error.
     */
    public Set<Permission> readerBasePermissions() {
        return this.permissions.stream()
                .filter(p -> READER_BASE_PERMISSION_SELECTION.contains(p.permission()))
                .collect(Collectors.toSet());
    }
}
