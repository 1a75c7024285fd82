package org.zennoren.plugins.security.teams.sync;

import javax.annotation.Nullable;

import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;

/**
 * Syncs the teams of one auth service backend with the groups of its directory or identity
 * provider. A backend is made per use by its factory and closed after it.
 */
public interface TeamSyncBackend extends AutoCloseable {
    interface Factory<T extends TeamSyncBackend> {
        T create(TeamSyncBackendDTO teamSyncBackend, AuthServiceBackendDTO authServiceBackend);
    }

    /**
     * Creates, updates and deletes the backend's synced teams to match the remote groups.
     */
    TeamSyncResult syncGroups();

    /**
     * Brings the memberships of one user, who has just signed in, up to date.
     */
    void syncForUser(UserDetails userDetails);

    /**
     * Tries the configuration, with stored secrets taken from the given existing configurations.
     */
    /**
     * The new configuration as it is to be stored or tested, given this backend's stored one (for
     * example with secrets kept that the new one leaves out). As given, unless a backend says
     * otherwise.
     */
    default TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newTeamSyncBackend) throws Exception {
        return newTeamSyncBackend;
    }

    TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackend,
                                   @Nullable AuthServiceBackendDTO existingAuthServiceBackend);
}
