/*
 * Declares the investigation permission strings and exposes them to Graylog through
 * PluginPermissions. ALL holds the seven names as plain strings, and the permissions field holds
 * the same seven as Permission objects with empty descriptions.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class InvestigationPermissions implements PluginPermissions {
    public static final String INVESTIGATIONS_CREATE = "investigations:create";
    public static final String INVESTIGATIONS_EDIT = "investigations:edit";
    public static final String INVESTIGATIONS_ARCHIVE = "investigations:archive";
    public static final String INVESTIGATIONS_READ = "investigations:read";
    public static final String INVESTIGATIONS_DELETE = "investigations:delete";
    public static final String INVESTIGATIONS_MANAGE = "investigations:manage";
    /**
     * Unlike the investigations:action names, this one grants read access to a single named data
     * stream.
     */
    public static final String DEFAULT_INVESTIGATIONS_METRICS_STREAM_READ = "streams:read:datastream:gl-security-investigations-metrics";
    /**
     * Nothing derives ALL from the permissions field, so a new constant must be added to both
     * sets.
     */
    public static final Set<String> ALL = ImmutableSet.of(INVESTIGATIONS_CREATE, INVESTIGATIONS_EDIT, INVESTIGATIONS_ARCHIVE, INVESTIGATIONS_READ, INVESTIGATIONS_DELETE, INVESTIGATIONS_MANAGE, DEFAULT_INVESTIGATIONS_METRICS_STREAM_READ);
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(Permission.create(INVESTIGATIONS_CREATE, ""), Permission.create(INVESTIGATIONS_EDIT, ""), Permission.create(INVESTIGATIONS_ARCHIVE, ""), Permission.create(INVESTIGATIONS_READ, ""), Permission.create(INVESTIGATIONS_DELETE, ""), Permission.create(INVESTIGATIONS_MANAGE, ""), Permission.create(DEFAULT_INVESTIGATIONS_METRICS_STREAM_READ, ""));

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // No investigation permission is part of the base reader permissions.
        return Collections.emptySet();
    }
}
