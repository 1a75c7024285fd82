/*
 * Runs team synchronization for SAML logins using only the group names that arrived with the
 * user's authentication. syncForUser wraps each name in a SimpleRemoteGroup and passes the
 * resulting set to the inherited syncGroupsForUser. Instances come from the assisted-injection
 * Factory: the two DTOs are supplied per call, and TeamsService is injected. The test and
 * fetchRemoteGroups methods always throw, so login data is the only source of groups.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.SimpleRemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.backend.AbstractTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;

public class SAMLTeamSyncBackend extends AbstractTeamSyncBackend {

    /**
     * Guice matches the assisted DTO arguments by type, so their order here may differ from the
     * constructor's order.
     */
    public interface Factory extends TeamSyncBackend.Factory<SAMLTeamSyncBackend> {
        @Override
        SAMLTeamSyncBackend create(TeamSyncBackendDTO teamSyncBackendDTO, AuthServiceBackendDTO authServiceBackendDTO);
    }

    @Inject
    protected SAMLTeamSyncBackend(@Assisted AuthServiceBackendDTO authServiceBackendDTO,
                                  @Assisted TeamSyncBackendDTO teamSyncBackendDTO,
                                  TeamsService teamsService) {
        super(authServiceBackendDTO, teamSyncBackendDTO, teamsService);
    }

    @Override
    public void syncForUser(UserDetails userDetails) {
        // Each group name from authentication becomes one SimpleRemoteGroup; if the user has no
        // groups, an empty set is still passed on.
        final Set<SimpleRemoteGroup> groups = userDetails.groupsFromAuthN()
                .stream()
                .map(SimpleRemoteGroup::new)
                .collect(Collectors.toSet());
        try {
            syncGroupsForUser(userDetails, groups);
        } catch (ProvisionException e) {
            // syncForUser declares no checked exceptions, so the checked ProvisionException is
            // rethrown unchecked with the original as its cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * The class holds no resources of its own, so there is nothing to release.
     */
    @Override
    public void close() throws Exception {

    }

    @Override
    public TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO providedTeamSyncBackend,
                                          @Nullable AuthServiceBackendDTO providedAuthServiceBackend) {
        throw new UnsupportedOperationException("The SAML backend does not support the test operation");
    }

    /**
     * Groups cannot be listed without a login, so a caller must use syncForUser instead.
     */
    @Override
    protected Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception {
        throw new UnsupportedOperationException("The SAML backend does not support fetching groups directly");
    }
}
