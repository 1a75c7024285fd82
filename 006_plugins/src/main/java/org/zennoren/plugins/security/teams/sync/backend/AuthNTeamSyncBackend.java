/*
 * Syncs a user's team memberships from groups that arrive in their UserDetails through
 * groupsFromAuthN, instead of querying a remote directory. syncForUser wraps each group in a
 * SimpleRemoteGroup, collects them into a set and hands them to the inherited syncGroupsForUser.
 * Testing and direct group fetching throw NotImplementedException, so syncForUser is the only path
 * here that syncs.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.NotImplementedException;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.SimpleRemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;

public class AuthNTeamSyncBackend extends AbstractTeamSyncBackend {

    public static final String CLOUD_TYPE_NAME = "okta";
    public static final String TYPE_NAME = "oidc";

    /**
     * Assisted-injection factory: the caller supplies both DTOs and Guice supplies TeamsService.
     */
    public interface Factory extends TeamSyncBackend.Factory<AuthNTeamSyncBackend> {
        @Override
        AuthNTeamSyncBackend create(TeamSyncBackendDTO teamSyncBackendDto, AuthServiceBackendDTO authServiceBackendDTO);
    }


    @Inject
    protected AuthNTeamSyncBackend(@Assisted AuthServiceBackendDTO authServiceBackendDTO, @Assisted TeamSyncBackendDTO teamSyncBackendDTO, TeamsService teamsService) {
        super(authServiceBackendDTO, teamSyncBackendDTO, teamsService);
    }

    @Override
    public void syncForUser(UserDetails userDetails) {
        // Collecting into a set keeps only groups that are not equal to one already collected.
        var remoteGroups = userDetails.groupsFromAuthN().stream().map(SimpleRemoteGroup::new).collect(Collectors.toSet());
        try {
            this.syncGroupsForUser(userDetails, remoteGroups);
        } catch (ProvisionException e) {
            // ProvisionException is checked and this override cannot declare it, so it is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackend, @Nullable AuthServiceBackendDTO existingAuthServiceBackend) {
        throw new NotImplementedException("This backend does not support a test operation");
    }

    @Override
    protected Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception {
        throw new NotImplementedException("This backend does not support fetching groups directly");
    }

}
