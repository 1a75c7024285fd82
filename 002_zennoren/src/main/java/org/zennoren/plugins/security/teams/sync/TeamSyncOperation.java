package org.zennoren.plugins.security.teams.sync;

/**
 * What a sync did to a team.
 */
public enum TeamSyncOperation {
    CREATE, UPDATE, DELETE
}
