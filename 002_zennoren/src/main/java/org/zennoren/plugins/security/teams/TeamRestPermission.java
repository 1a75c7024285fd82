/*
 * Lists the permission strings checked by team actions, each with a readable description, and
 * reports them through permissions(). No reader gets any of them by default.
 */
package org.zennoren.plugins.security.teams;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * The permissions that the team resources check.
 */
public class TeamRestPermission implements PluginPermissions {
    public static final String TEAM_CREATE = "team:create";
    public static final String TEAM_READ = "team:read";
    public static final String TEAM_EDIT = "team:edit";
    public static final String TEAM_ROLES_EDIT = "team:rolesedit";
    public static final String TEAM_DELETE = "team:delete";
    /**
     * The team_users prefix ties listing and editing members to the team's member list rather than
     * the team. These can therefore be granted apart from team:read and team:edit.
     */
    public static final String TEAM_USERS_LIST = "team_users:list";
    public static final String TEAM_USERS_EDIT = "team_users:edit";

    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(TEAM_CREATE, "Create teams"),
            Permission.create(TEAM_READ, "Read teams"),
            Permission.create(TEAM_EDIT, "Edit teams"),
            Permission.create(TEAM_ROLES_EDIT, "Change the roles of teams"),
            Permission.create(TEAM_DELETE, "Delete teams"),
            Permission.create(TEAM_USERS_LIST, "List the members of teams"),
            Permission.create(TEAM_USERS_EDIT, "Change the members of teams"));

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    /**
     * Empty, so none of the team permissions is in the reader base set.
     */
    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }
}
