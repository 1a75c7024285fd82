/*
 * Makes an Okta authentication backend the active one and makes sure a team-sync backend is linked
 * to it. upgrade starts from the first stored backend whose config type is "okta", or from an
 * empty builder, and lets buildBackend overwrite its Okta settings from AuthConfiguration. It then
 * constructs the backend through the factory registered for its type, saves it, and writes the
 * saved ID into the global auth-service cluster config. Finally, it adds an "okta" team-sync
 * backend pointing at the saved backend, but only when no such sync backend exists yet.
 */
package org.zennoren.plugins.cloud.auth;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.teams.sync.AuthNTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.security.encryption.EncryptedValueService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create Okta auth service backend
 */
public class V20201113150000_ActivateOktaAuthServiceBackend extends Migration {
    private static final Logger log = LoggerFactory.getLogger(V20201113150000_ActivateOktaAuthServiceBackend.class);
    private final ClusterConfigService clusterConfigService;
    private final DBAuthServiceBackendService backendDbService;
    private final DBTeamSyncBackendsService teamSyncBackendsService;

    private final AuthConfiguration authConfiguration;
    private final EncryptedValueService encryptedValueService;
    /**
     * Factories keyed by backend config type; upgrade looks one up with the built config's type.
     */
    private final Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>> backendFactories;


    @Inject
    public V20201113150000_ActivateOktaAuthServiceBackend(ClusterConfigService clusterConfigService,
                                                          DBAuthServiceBackendService backendDbService,
                                                          DBTeamSyncBackendsService teamSyncBackendsService,
                                                          AuthConfiguration authConfiguration,
                                                          EncryptedValueService encryptedValueService,
                                                          Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>> backendFactories) {
        this.clusterConfigService = clusterConfigService;
        this.backendDbService = backendDbService;
        this.teamSyncBackendsService = teamSyncBackendsService;
        this.authConfiguration = authConfiguration;
        this.encryptedValueService = encryptedValueService;
        this.backendFactories = backendFactories;
    }

    @Override
    public ZonedDateTime createdAt() {
        // Fixed creation timestamp reported by this migration.
        return ZonedDateTime.parse("2020-11-13T15:00:00Z");
    }

    @Override
    public void upgrade() {
        log.debug("Activating Okta authentication service backend.");

        // Use existing Okta backend or create a new one
        final Optional<AuthServiceBackendDTO> optionalBackend;
        // Try-with-resources closes the database stream once the first match is found.
        try (Stream<AuthServiceBackendDTO> stream = backendDbService.streamAll()) {
            optionalBackend = stream.filter(backend -> backend.config().type().equals("okta")).findFirst();
        }
        final AuthServiceBackendDTO newBackend = optionalBackend.map(backend -> {
            final OktaAuthServiceBackendConfig.Builder configBuilder;
            // A stored backend of type "okta" whose config is not an OktaAuthServiceBackendConfig
            // starts from an empty config builder, so its old config values are dropped.
            if (backend.config() instanceof OktaAuthServiceBackendConfig) {
                configBuilder = ((OktaAuthServiceBackendConfig) backend.config()).toBuilder();
            } else {
                configBuilder = OktaAuthServiceBackendConfig.builder();
            }
            return buildBackend(backend.toBuilder(), configBuilder);
        }).orElseGet(() -> buildBackend(AuthServiceBackendDTO.builder(), OktaAuthServiceBackendConfig.builder()));

        // Constructing the backend from the DTO before saving means a construction failure throws
        // before anything is written.
        backendFactories.get(newBackend.config().type()).create(newBackend);
        final AuthServiceBackendDTO savedBackend = backendDbService.save(newBackend);

        // The new backend config needs to be in a global cluster config that points to the persisted backend row.
        clusterConfigService.write(GlobalAuthServiceConfig.Data.create(savedBackend.id()));
        log.debug("Done activating Okta authentication service backend.");

        final Optional<TeamSyncBackendDTO> syncBackendDTO;
        try (Stream<TeamSyncBackendDTO> stream = teamSyncBackendsService.streamAll()) {
            syncBackendDTO = stream.filter(teamSyncBackendDTO -> teamSyncBackendDTO.config().type()
                    .equals("okta"))
                    .findFirst();
        }

        // An existing "okta" sync backend is left untouched, even if it refers to a different auth
        // backend ID.
        if (!syncBackendDTO.isPresent()) {
            TeamSyncBackendDTO newSyncBackendDTO = TeamSyncBackendDTO.builder()
                    .authServiceBackendId(savedBackend.id())
                    .config(AuthNTeamSyncBackendConfig.builder("okta").build())
                    .build();

            teamSyncBackendsService.save(newSyncBackendDTO);
        }
    }

    private AuthServiceBackendDTO buildBackend(AuthServiceBackendDTO.Builder backendBuilder, OktaAuthServiceBackendConfig.Builder configBuilder) {
        // The base URL is the configured org URL with "/oauth2/default" appended. The client
        // secret is encrypted before it goes into the config, and the connection timeout is
        // converted to a Duration in milliseconds.
        final OktaAuthServiceBackendConfig config = configBuilder
                .oktaBaseUrl(authConfiguration.getOktaOrgUrl() + "/oauth2/default")
                .callbackUrl(authConfiguration.getCallbackUrl().toString())
                .clientId(authConfiguration.getClientId())
                .clientSecret(encryptedValueService.encrypt(authConfiguration.getClientSecret()))
                .tokenVerifierConnectTimeout(Duration.ofMillis(authConfiguration.getTokenVerifierConnectionTimeout().toMilliseconds()))
                .build();

        // These values overwrite whatever the stored backend had, including resetting the default
        // user timezone to null.
        return backendBuilder
                .title(OktaCloudAuthServiceBackend.ID)
                .description("Auto-provided Okta backend for Cloud")
                .defaultUserTimezone(null)
                .config(config)
                .build();
    }
}
