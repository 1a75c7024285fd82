/*
 * Runs team sync against an LDAP auth service. The Factory builds it through assisted injection
 * from the team sync configuration and the auth service backend, while TeamsService and the LDAP
 * connector come from the injector. The constructor merges the auth service's user search settings
 * with the team sync configuration's group settings into one search config. The overridden hooks
 * then return that config, the backend id and the connector settings. For tests, a password marked
 * "keep" is replaced with the stored one.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import javax.annotation.Nullable;

import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.ldap.EnterpriseUnboundLDAPConfig;
import org.zennoren.plugins.security.teams.sync.ldap.EnterpriseUnboundLDAPConnector;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.backend.LDAPAuthServiceBackendConfig;
import org.zennoren.security.authservice.ldap.LDAPConnectorConfig;

/**
 * Team sync for an LDAP auth service: users as the auth service finds them, groups as the team
 * sync configuration says, nested groups resolved by walking the groups' member lists.
 */
public class LDAPTeamSyncBackend extends AbstractLDAPTeamSyncBackend {
    public static final String TYPE_NAME = "ldap";

    private final AuthServiceBackendDTO authServiceBackend;
    private final LDAPAuthServiceBackendConfig authServiceBackendConfig;
    private final EnterpriseUnboundLDAPConfig searchConfig;

    public interface Factory extends TeamSyncBackend.Factory<LDAPTeamSyncBackend> {
        @Override
        LDAPTeamSyncBackend create(TeamSyncBackendDTO teamSyncBackend, AuthServiceBackendDTO authServiceBackend);
    }

    @Inject
    public LDAPTeamSyncBackend(@Assisted TeamSyncBackendDTO teamSyncBackend,
                               @Assisted AuthServiceBackendDTO authServiceBackend,
                               TeamsService teamsService,
                               EnterpriseUnboundLDAPConnector ldapConnector) {
        super(teamSyncBackend, teamsService, ldapConnector);
        this.authServiceBackend = authServiceBackend;
        // The auth service backend must hold an LDAPAuthServiceBackendConfig; any other kind fails
        // this cast with ClassCastException.
        this.authServiceBackendConfig = (LDAPAuthServiceBackendConfig) authServiceBackend.config();

        // Likewise the team sync configuration must hold an LDAPTeamSyncBackendConfig, or the cast
        // throws.
        final LDAPTeamSyncBackendConfig teamSyncBackendConfig = (LDAPTeamSyncBackendConfig) teamSyncBackend.config();

        // Built once per instance, so later changes to either configuration reach only backends
        // made afterwards by the factory. User attributes come from the auth service, while the
        // group base, pattern and team id and name attributes come from the team sync config.
        this.searchConfig = EnterpriseUnboundLDAPConfig.builder()
                .userSearchBase(authServiceBackendConfig.userSearchBase())
                .userSearchPattern(authServiceBackendConfig.userSearchPattern())
                .userUniqueIdAttribute(authServiceBackendConfig.userUniqueIdAttribute())
                .userNameAttribute(authServiceBackendConfig.userNameAttribute())
                .userFullNameAttribute(authServiceBackendConfig.userFullNameAttribute())
                .groupSearchBase(teamSyncBackendConfig.groupSearchBase())
                .groupSearchPattern(teamSyncBackendConfig.groupSearchPattern())
                .groupUniqueIdAttribute(teamSyncBackendConfig.teamUniqueIdAttribute())
                .groupNameAttribute(teamSyncBackendConfig.teamNameAttribute())
                .resolveNestedGroups(true)
                .build();
    }

    @Override
    protected String authServiceBackendId() {
        return authServiceBackend.id();
    }

    @Override
    protected EnterpriseUnboundLDAPConfig searchConfig() {
        return searchConfig;
    }

    @Override
    protected LDAPConnectorConfig getLDAPConnectorConfig() {
        // Read from the auth service config on each call, rather than stored like searchConfig.
        return authServiceBackendConfig.getLDAPConnectorConfig();
    }

    /**
     * A test may leave the system user's password out ("keep"); the stored one is used then.
     */
    @Override
    protected LDAPConnectorConfig getTestLDAPConnectorConfig(@Nullable AuthServiceBackendDTO existingAuthServiceBackend) {
        // Both conditions are needed. A "keep" password with a stored backend uses the stored
        // password, while a new password, or no stored backend, falls through to the config as
        // given.
        if (authServiceBackendConfig.systemUserPassword().isKeepValue() && existingAuthServiceBackend != null) {
            final LDAPAuthServiceBackendConfig existingConfig = (LDAPAuthServiceBackendConfig) existingAuthServiceBackend.config();
            // Works on a toBuilder copy, so authServiceBackendConfig itself keeps its "keep"
            // marker and only this test's connector config gets the stored password.
            return authServiceBackendConfig.toBuilder().systemUserPassword(existingConfig.systemUserPassword()).build()
                    .getLDAPConnectorConfig();
        }
        // When no stored backend is passed, a "keep" password goes into the connector config
        // unchanged.
        return getLDAPConnectorConfig();
    }
}
