/*
 * Syncs a user's team memberships when that user is provisioned through an auth service. provision
 * first checks the teams license. It then loads the auth service backend by the user's auth
 * service id and looks up the team sync config for that backend. A factory is picked by the user's
 * auth service type to build a TeamSyncBackend, which syncs the user and is then closed. A missing
 * license or missing sync config ends quietly. A missing backend, a missing factory or any sync
 * failure throws ProvisionException.
 */
package org.zennoren.plugins.security.authservice.provision;

import io.opentelemetry.instrumentation.annotations.WithSpan;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.zennoren.plugins.security.TeamsLicenseCheck;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.ProvisionerAction;
import org.zennoren.security.authservice.UserDetails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamSyncProvisionerAction implements ProvisionerAction {
    private static final Logger LOG = LoggerFactory.getLogger(TeamSyncProvisionerAction.class);

    /**
     * Keyed by auth service type and looked up with userDetails.authServiceType(), so each type
     * needs its own entry.
     */
    private final Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories;
    private final DBAuthServiceBackendService authServiceBackendService;
    private final DBTeamSyncBackendsService teamSyncBackendsService;
    private final TeamsLicenseCheck teamsLicenseCheck;

    /**
     * provision reads the auth service id from the UserDetails it is given; the constructor takes
     * no id.
     */
    public interface Factory extends ProvisionerAction.Factory<TeamSyncProvisionerAction> {
        @Override
        TeamSyncProvisionerAction create(String authServiceId);
    }

    @Inject
    public TeamSyncProvisionerAction(Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories,
                                     DBAuthServiceBackendService authServiceBackendService,
                                     DBTeamSyncBackendsService teamSyncBackendsService,
                                     TeamsLicenseCheck teamsLicenseCheck) {
        this.teamSyncBackendFactories = teamSyncBackendFactories;
        this.authServiceBackendService = authServiceBackendService;
        this.teamSyncBackendsService = teamSyncBackendsService;
        this.teamsLicenseCheck = teamsLicenseCheck;
    }

    @Override
    @WithSpan
    public void provision(UserDetails userDetails) throws ProvisionException {
        // The license is checked before any lookup, so without a license nothing is read from the
        // database.
        if (!teamsLicenseCheck.isValid()) {
            LOG.warn("No valid enterprise license found. Teams synchronisation is disabled.");
            return;
        }

        // The id in the user details must match a stored backend, or this throws with a message
        // such as "okta/abc".
        final AuthServiceBackendDTO authServiceBackend = authServiceBackendService.get(userDetails.authServiceId())
                .orElseThrow(() -> new ProvisionException("Authentication service <" + authServiceString(userDetails) + "> doesn't exist"));

        // An auth service without a team sync config is a normal case, not an error.
        final Optional<TeamSyncBackendDTO> optionalSyncConfig = teamSyncBackendsService.getForAuthService(authServiceBackend);

        // nothing to do if team synchronisation hasn't been configured
        if (!optionalSyncConfig.isPresent()) {
            return;
        }

        final TeamSyncBackendDTO teamSyncBackend = optionalSyncConfig.get();

        // The backend is found by id but the factory by type. A type with no registered factory
        // throws here, before anything is synced.
        final TeamSyncBackend syncBackend = Optional.ofNullable(teamSyncBackendFactories.get(userDetails.authServiceType()))
                .map(factory -> factory.create(teamSyncBackend, authServiceBackend))
                .orElseThrow(() -> new ProvisionException("Couldn't create team sync backend for authentication service <" + authServiceString(userDetails) + ">"));

        // try-with-resources closes the sync backend even when syncForUser throws. Any exception,
        // including one from close, is wrapped in ProvisionException.
        try (TeamSyncBackend backend = syncBackend) {
            syncBackend.syncForUser(userDetails);
        } catch (Exception e) {
            throw new ProvisionException("Team sync error", e);
        }
    }

    /**
     * Used only in error messages, in the form "type/id".
     */
    private String authServiceString(UserDetails userDetails) {
        return userDetails.authServiceType() + "/" + userDetails.authServiceId();
    }
}
