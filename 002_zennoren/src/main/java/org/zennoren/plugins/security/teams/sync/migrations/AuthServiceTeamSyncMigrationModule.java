/*
 * Migrates the group sync part of a legacy LDAP or Active Directory auth service document into a
 * team sync backend linked to the new auth service backend. It runs only when the document has
 * both a group search base and a group search pattern. The active_directory flag chooses between
 * an AD and an LDAP config. Both variants sync all groups, with an empty selection and no default
 * roles.
 */
package org.zennoren.plugins.security.teams.sync.migrations;

import jakarta.inject.Inject;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.backend.ADTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.backend.LDAPTeamSyncBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.graylog2.migrations.V20201103145400_LegacyAuthServiceMigration;

public class AuthServiceTeamSyncMigrationModule implements V20201103145400_LegacyAuthServiceMigration.MigrationModule {
    private final DBTeamSyncBackendsService teamSyncService;

    @Inject
    public AuthServiceTeamSyncMigrationModule(DBTeamSyncBackendsService teamSyncService) {
        this.teamSyncService = teamSyncService;
    }

    @Override
    public void upgrade(Document document, AuthServiceBackendDTO authServiceConfig) {
        // A missing or blank search base or pattern means the legacy backend had no group sync, so
        // nothing is saved.
        if (hasNoGroupSyncConfig(document)) {
            return;
        }

        final TeamSyncBackendDTO newConfig;

        if (document.getBoolean("active_directory")) {
            newConfig = buildActiveDirectoryConfig(document, authServiceConfig);
        } else {
            newConfig = buildLDAPConfig(document, authServiceConfig);
        }

        teamSyncService.save(newConfig);
    }

    private boolean hasNoGroupSyncConfig(Document document) {
        return StringUtils.isBlank(document.getString("group_search_base"))
                || StringUtils.isBlank(document.getString("group_search_pattern"));
    }

    /**
     * The AD config sets no unique id attribute; the legacy group_id_attribute becomes the team
     * name attribute.
     */
    private TeamSyncBackendDTO buildActiveDirectoryConfig(Document document, AuthServiceBackendDTO authServiceConfig) {
        return TeamSyncBackendDTO.builder()
                .authServiceBackendId(authServiceConfig.id())
                .defaultRoles(Collections.emptySet())
                .selectionType(TeamSyncBackendDTO.SelectionType.ALL)
                .selection(Collections.emptySet())
                .config(ADTeamSyncBackendConfig.builder()
                        .groupSearchBase(document.getString("group_search_base"))
                        .groupSearchPattern(document.getString("group_search_pattern"))
                        .teamNameAttribute(document.getString("group_id_attribute"))
                        .build())
                .build();
    }

    /**
     * Unlike the AD variant, the unique id attribute is fixed to entryUUID rather than read from
     * the document.
     */
    private TeamSyncBackendDTO buildLDAPConfig(Document document, AuthServiceBackendDTO authServiceConfig) {
        return TeamSyncBackendDTO.builder()
                .authServiceBackendId(authServiceConfig.id())
                .defaultRoles(Collections.emptySet())
                .selectionType(TeamSyncBackendDTO.SelectionType.ALL)
                .selection(Collections.emptySet())
                .config(LDAPTeamSyncBackendConfig.builder()
                        .groupSearchBase(document.getString("group_search_base"))
                        .groupSearchPattern(document.getString("group_search_pattern"))
                        .teamUniqueIdAttribute("entryUUID")
                        .teamNameAttribute(document.getString("group_id_attribute"))
                        .build())
                .build();
    }
}
