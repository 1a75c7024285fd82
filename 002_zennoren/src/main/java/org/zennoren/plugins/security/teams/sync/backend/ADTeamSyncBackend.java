/*
 * Active Directory team sync backend that merges the paired auth service backend's user settings
 * with this backend's group settings into one LDAP search configuration. The abstract LDAP base
 * class reads that configuration through the overridden hooks. Guice assisted injection creates
 * instances through Factory, which supplies both DTOs, while TeamsService and the connector are
 * injected. Normal runs take the connector config straight from the auth service config. The test
 * path first merges in a stored password from an existing backend.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.inject.assistedinject.Assisted;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.ldap.EnterpriseUnboundLDAPConfig;
import org.zennoren.plugins.security.teams.sync.ldap.EnterpriseUnboundLDAPConnector;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.backend.ADAuthServiceBackendConfig;
import org.zennoren.security.authservice.ldap.LDAPConnectorConfig;

public class ADTeamSyncBackend extends AbstractLDAPTeamSyncBackend {

    private final AuthServiceBackendDTO authServiceBackend;
    private final ADAuthServiceBackendConfig authServiceBackendConfig;
    private final EnterpriseUnboundLDAPConfig searchConfig;

    public interface Factory extends TeamSyncBackend.Factory<ADTeamSyncBackend> {
        @Override
        ADTeamSyncBackend create(TeamSyncBackendDTO teamSyncBackend, AuthServiceBackendDTO authServiceBackend);
    }

    @Inject
    public ADTeamSyncBackend(@Assisted TeamSyncBackendDTO teamSyncBackend,
                             @Assisted AuthServiceBackendDTO authServiceBackend,
                             TeamsService teamsService,
                             EnterpriseUnboundLDAPConnector ldapConnector) {
        super(teamSyncBackend, teamsService, ldapConnector);
        this.authServiceBackend = authServiceBackend;
        // Both casts assume AD-specific configs. Any other config type throws ClassCastException
        // here, during construction.
        this.authServiceBackendConfig = (ADAuthServiceBackendConfig) authServiceBackend.config();

        final ADTeamSyncBackendConfig teamSyncBackendConfig = (ADTeamSyncBackendConfig) teamSyncBackend.config();

        // Built once and held in a final field, so searchConfig() returns values fixed at
        // construction. Users and groups both use objectGUID as their unique id, and nested group
        // resolution and matching-rule-in-chain support are fixed to true. Only the search bases,
        // patterns and name attributes come from the two configs.
        this.searchConfig = EnterpriseUnboundLDAPConfig.builder()
                .userSearchBase(authServiceBackendConfig.userSearchBase())
                .userSearchPattern(authServiceBackendConfig.userSearchPattern())
                .userUniqueIdAttribute("objectGUID")
                .userNameAttribute(authServiceBackendConfig.userNameAttribute())
                .userFullNameAttribute(authServiceBackendConfig.userFullNameAttribute())
                .groupSearchBase(teamSyncBackendConfig.groupSearchBase())
                .groupSearchPattern(teamSyncBackendConfig.groupSearchPattern())
                .groupUniqueIdAttribute("objectGUID")
                .groupNameAttribute(teamSyncBackendConfig.teamNameAttribute())
                .resolveNestedGroups(true)
                .supportsMatchingRuleInChain(true)
                .build();
    }

    @Override
    protected String authServiceBackendId() {
        return authServiceBackend.id();
    }

    @Override
    protected EnterpriseUnboundLDAPConfig searchConfig() {
        return this.searchConfig;
    }

    @Override
    protected LDAPConnectorConfig getLDAPConnectorConfig() {
        return this.authServiceBackendConfig.getLDAPConnectorConfig();
    }

    @Override
    protected LDAPConnectorConfig getTestLDAPConnectorConfig(@Nullable AuthServiceBackendDTO existingAuthServiceBackend) {
        return buildAuthServiceConfig(existingAuthServiceBackend).getLDAPConnectorConfig();
    }

    private ADAuthServiceBackendConfig buildAuthServiceConfig(@Nullable AuthServiceBackendDTO existingAuthServiceBackend) {
        // toBuilder copies every setting of the current config, so the system user password is the
        // only value that can differ from the original.
        final ADAuthServiceBackendConfig authServiceBackendConfig = (ADAuthServiceBackendConfig) authServiceBackend.config();
        final ADAuthServiceBackendConfig.Builder newBuilder = authServiceBackendConfig.toBuilder();

        // With a null existing backend, the keep-value marker passes through unchanged, and the
        // resulting connector config has no stored password to use.
        if (authServiceBackendConfig.systemUserPassword().isKeepValue() && existingAuthServiceBackend != null) {
            // Reuse the stored system user password when the config asks to keep the existing value
            final ADAuthServiceBackendConfig existingConfig = (ADAuthServiceBackendConfig) existingAuthServiceBackend.config();
            newBuilder.systemUserPassword(existingConfig.systemUserPassword());
        }

        return newBuilder.build();
    }
}
