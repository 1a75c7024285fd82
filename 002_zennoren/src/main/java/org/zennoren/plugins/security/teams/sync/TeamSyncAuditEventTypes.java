/*
 * Defines the audit event names for creating, updating and deleting team sync configurations and
 * for triggering a sync. All four share the "security:team-sync-backend:" prefix and are reported
 * as one set.
 */
package org.zennoren.plugins.security.teams.sync;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * The audit event types that the team sync resources send.
 */
public class TeamSyncAuditEventTypes implements PluginAuditEventTypes {
    private static final String PREFIX = "security:team-sync-backend:";

    public static final String TEAM_SYNC_BACKEND_CREATE = PREFIX + "create";
    public static final String TEAM_SYNC_BACKEND_UPDATE = PREFIX + "update";
    public static final String TEAM_SYNC_BACKEND_DELETE = PREFIX + "delete";
    public static final String TEAM_SYNC_BACKEND_TRIGGER = PREFIX + "trigger";

    /**
     * A new constant must be added here too, since auditEventTypes returns only this set.
     */
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.of(
            TEAM_SYNC_BACKEND_CREATE, TEAM_SYNC_BACKEND_UPDATE, TEAM_SYNC_BACKEND_DELETE, TEAM_SYNC_BACKEND_TRIGGER);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
