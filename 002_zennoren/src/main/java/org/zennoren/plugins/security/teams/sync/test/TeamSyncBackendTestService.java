/*
 * Runs a team-sync backend test for a request. It first loads any stored authentication service
 * backend named by the request, along with the team-sync backend stored for it. A backend built
 * from that stored config then prepares the submitted config. A backend of that type is built from
 * the prepared config and the submitted auth-service config, and its test is called. Types resolve
 * through the injected factory map, and every backend created here is closed by
 * try-with-resources. Failures while preparing, testing or closing, and an unknown type, come back
 * as failure results instead of exceptions.
 */
package org.zennoren.plugins.security.teams.sync.test;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;

public class TeamSyncBackendTestService {

    private final DBAuthServiceBackendService authServiceBackendService;
    private final DBTeamSyncBackendsService teamSyncBackendsService;
    /**
     * Keyed by the type string found in a config's type(); an absent key means that type has no
     * factory.
     */
    private final Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories;

    @Inject
    public TeamSyncBackendTestService(DBAuthServiceBackendService authServiceBackendService,
                                      DBTeamSyncBackendsService teamSyncBackendsService,
                                      Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories) {
        this.authServiceBackendService = authServiceBackendService;
        this.teamSyncBackendsService = teamSyncBackendsService;
        this.teamSyncBackendFactories = teamSyncBackendFactories;
    }

    public TeamSyncBackendTestResult test(TeamSyncTestBackendRequest request) {
        Optional<AuthServiceBackendDTO> existingAuthServiceBackend = getExistingAuthServiceBackendConfig(request);
        // getExistingTeamSyncBackendConfig makes its own auth-service lookup from the same id
        // before finding the team-sync backend tied to it.
        Optional<TeamSyncBackendDTO> existingTeamSyncBackend = getExistingTeamSyncBackendConfig(request);

        TeamSyncBackendDTO teamSyncBackendConfig;
        try {
            teamSyncBackendConfig = prepareTestConfig(request.teamSyncBackendConfiguration(), existingTeamSyncBackend, existingAuthServiceBackend);
        } catch (Exception e) {
            // Objects.toString falls back to the exception class name when the message is null, so
            // the errors list always holds one non-null entry.
            return TeamSyncBackendTestResult.createFailure("Couldn't prepare team-sync backend config", List.of(Objects.toString(e.getMessage(), e.getClass().getName())));
        }

        Optional<TeamSyncBackend> teamSyncBackend = createTeamSyncBackend(teamSyncBackendConfig, request.authServiceBackendConfiguration());
        if (teamSyncBackend.isPresent()) {
            // The backend is closed after test returns; an exception from test or from close
            // reaches the catch below and becomes a failure result.
            try (TeamSyncBackend backend = teamSyncBackend.get()) {
                // Stored configs are passed as null when the request had no id or nothing was
                // stored for it.
                return backend.test(existingTeamSyncBackend.orElse(null), existingAuthServiceBackend.orElse(null));
            } catch (Exception e) {
                return TeamSyncBackendTestResult.createFailure("Couldn't close backend", List.of(Objects.toString(e.getMessage(), e.getClass().getName())));
            }
        }
        // Reached only when no factory matches the prepared config's type; the message names the
        // type as submitted in the request.
        return TeamSyncBackendTestResult.createFailure("Unknown team-sync backend type: " + request.teamSyncBackendConfiguration().config().type());
    }

    private Optional<AuthServiceBackendDTO> getExistingAuthServiceBackendConfig(TeamSyncTestBackendRequest request) {
        if (request.authServiceBackendId().isPresent()) {
            return authServiceBackendService.get(request.authServiceBackendId().get());
        }
        return Optional.empty();
    }

    private Optional<TeamSyncBackendDTO> getExistingTeamSyncBackendConfig(TeamSyncTestBackendRequest request) {
        Optional<AuthServiceBackendDTO> authServiceBackend = getExistingAuthServiceBackendConfig(request);
        if (authServiceBackend.isPresent()) {
            return teamSyncBackendsService.getForAuthService(authServiceBackend.get());
        }
        return Optional.empty();
    }

    private TeamSyncBackendDTO prepareTestConfig(TeamSyncBackendDTO newBackend,
                                                 Optional<TeamSyncBackendDTO> existingTeamSyncBackend,
                                                 Optional<AuthServiceBackendDTO> existingAuthServiceBackend) throws Exception {
        // Without both stored configs there is nothing to combine with, so the submitted config is
        // tested unchanged.
        if (existingTeamSyncBackend.isEmpty() || existingAuthServiceBackend.isEmpty()) {
            return newBackend;
        }
        // The factory is picked by the stored backend's type, not the submitted one, and an
        // unknown stored type also leaves the submitted config unchanged.
        final TeamSyncBackend.Factory<? extends TeamSyncBackend> factory = teamSyncBackendFactories.get(existingTeamSyncBackend.get().config().type());
        if (factory == null) {
            return newBackend;
        }
        // A backend built from the stored configs produces the config to test via
        // prepareConfigUpdate and is closed before returning; any exception goes back to test,
        // which turns it into a failure.
        try (TeamSyncBackend backend = factory.create(existingTeamSyncBackend.get(), existingAuthServiceBackend.get())) {
            return backend.prepareConfigUpdate(newBackend);
        }
    }

    private Optional<TeamSyncBackend> createTeamSyncBackend(TeamSyncBackendDTO teamSyncBackendConfiguration,
                                                            AuthServiceBackendDTO authServiceBackendConfiguration) {
        final String type = teamSyncBackendConfiguration.config().type();
        final TeamSyncBackend.Factory<? extends TeamSyncBackend> factory = teamSyncBackendFactories.get(type);
        if (factory == null) {
            return Optional.empty();
        }
        // The created backend belongs to the caller, which must close it.
        return Optional.of(factory.create(teamSyncBackendConfiguration, authServiceBackendConfiguration));
    }

}
