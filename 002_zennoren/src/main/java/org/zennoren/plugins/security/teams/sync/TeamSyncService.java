/*
 * Runs a group sync for one authentication service by choosing a backend implementation from
 * injected factories, keyed by the configuration's type string. The id overload resolves the
 * service and throws IllegalArgumentException if it is unknown, then delegates to the DTO
 * overload. The DTO overload loads the team sync configuration and returns a success result with a
 * message when there is none. The private overload finds the factory for the type, creates a
 * backend, runs syncGroups inside try-with-resources so the backend is closed afterwards, and
 * returns a failure result when no factory matches.
 */
package org.zennoren.plugins.security.teams.sync;

import io.opentelemetry.instrumentation.annotations.WithSpan;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamSyncService {
    private static final Logger LOG = LoggerFactory.getLogger(TeamSyncService.class);

    /**
     * Keys must equal the strings returned by config().type(), because lookup is an exact map get.
     */
    private final Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories;
    private final DBAuthServiceBackendService authServiceBackendService;
    private final DBTeamSyncBackendsService teamSyncBackendsService;

    @Inject
    public TeamSyncService(Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories,
                           DBAuthServiceBackendService authServiceBackendService,
                           DBTeamSyncBackendsService teamSyncBackendsService) {
        this.teamSyncBackendFactories = teamSyncBackendFactories;
        this.authServiceBackendService = authServiceBackendService;
        this.teamSyncBackendsService = teamSyncBackendsService;
    }

    @WithSpan
    public TeamSyncResult triggerSync(String authServiceId) {
        final AuthServiceBackendDTO authServiceBackend = authServiceBackendService.get(authServiceId)
                .orElseThrow(() -> new IllegalArgumentException("Couldn't find authentication service: " + authServiceId));

        // Delegates after resolution, so callers holding only an id follow the same path as
        // callers holding the DTO.
        return triggerSync(authServiceBackend);
    }

    @WithSpan
    public TeamSyncResult triggerSync(AuthServiceBackendDTO authServiceBackend) {
        Objects.requireNonNull(authServiceBackend, "authServiceBackend cannot be null");

        LOG.info("Trigger sync for {}/{}", authServiceBackend.title(), authServiceBackend.id());

        final Optional<TeamSyncBackendDTO> teamSyncBackend = teamSyncBackendsService.getForAuthService(authServiceBackend);

        // A missing configuration counts as success, not failure, so triggering a service without
        // team sync is harmless.
        if (teamSyncBackend.isPresent()) {
            return triggerSync(authServiceBackend, teamSyncBackend.get());
        } else {
            LOG.debug("No team-sync configuration found for authentication service <{}/{}>", authServiceBackend.title(), authServiceBackend.id());
            return TeamSyncResult.builder()
                    .success(true)
                    .message("Authentication service doesn't have a team-sync configuration")
                    .build();
        }
    }

    @WithSpan
    private TeamSyncResult triggerSync(AuthServiceBackendDTO authServiceBackend, TeamSyncBackendDTO teamSyncBackend) {
        Objects.requireNonNull(authServiceBackend, "authServiceBackend cannot be null");
        Objects.requireNonNull(teamSyncBackend, "teamSyncBackend cannot be null");

        // A missing factory leaves the Optional empty and yields the failure result, and so does a
        // factory that returns null. The orElse result is built on every call but used only in
        // those cases.
        return Optional.ofNullable(teamSyncBackendFactories.get(teamSyncBackend.config().type()))
                .map(factory -> factory.create(teamSyncBackend, authServiceBackend))
                .map((TeamSyncBackend backend) -> {
                    // Closing the backend through try-with-resources happens whether syncGroups
                    // returns or throws, and exceptions thrown by close are caught as well.
                    try (backend) {
                        return backend.syncGroups();
                    } catch (Exception e) {
                        // Any exception, including one from close, propagates unchecked instead of
                        // becoming a failure result.
                        throw new RuntimeException(e);
                    }
                })
                .orElse(TeamSyncResult.builder()
                        .success(false)
                        .message("Couldn't find team sync implementation for type: " + teamSyncBackend.config().type())
                        .build()
                );
    }
}
