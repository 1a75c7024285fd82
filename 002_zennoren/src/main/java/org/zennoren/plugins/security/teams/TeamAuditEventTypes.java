/*
 * Defines the audit event names for team changes, each made from the shared "security:team:"
 * prefix and an action word. auditEventTypes hands all seven out as one set.
 */
package org.zennoren.plugins.security.teams;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * The audit event types that the team resources send.
 */
public class TeamAuditEventTypes implements PluginAuditEventTypes {
    /**
     * Shared by every constant below; for example TEAM_ADD_USER comes out as
     * "security:team:adduser".
     */
    private static final String PREFIX = "security:team:";

    public static final String TEAM_CREATE = PREFIX + "create";
    public static final String TEAM_UPDATE = PREFIX + "update";
    public static final String TEAM_DELETE = PREFIX + "delete";
    public static final String TEAM_ADD_USER = PREFIX + "adduser";
    public static final String TEAM_REMOVE_USER = PREFIX + "removeuser";
    public static final String TEAM_ADD_ROLES = PREFIX + "addroles";
    public static final String TEAM_REMOVE_ROLES = PREFIX + "removeroles";

    /**
     * A new constant must also be listed here, because auditEventTypes reports only this set.
     */
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.of(
            TEAM_CREATE, TEAM_UPDATE, TEAM_DELETE, TEAM_ADD_USER, TEAM_REMOVE_USER, TEAM_ADD_ROLES, TEAM_REMOVE_ROLES);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
