/*
 * Runs an UnboundID in-memory directory beside a host with the licence and enterprise security
 * modules. The directory holds one user, alice, and two groups: alice is a member of admins, and
 * admins is a member of devs. Each test builds an LDAP auth service and a team sync config for
 * that directory and either gets the LDAP team sync backend from the host's factory or calls the
 * HTTP endpoints. The tests cover group sync, per-user sync through nested groups, the HTTP
 * connection test, the licence refusal, and a second directory with a size limit. Directory and
 * host are started once and shared, so each test keys its teams by its own auth service id.
 */
package org.zennoren.plugins.security.teams.sync;

import org.graylog2.Configuration;
import org.zennoren.plugins.security.EnterpriseSecurityModule;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.Base64;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.security.encryption.EncryptedValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.backend.LDAPTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.LDAPTeamSyncBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;
import org.zennoren.security.authservice.backend.LDAPAuthServiceBackendConfig;
import org.zennoren.security.authservice.ldap.LDAPConnectorConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Team sync from a directory (UnboundID's in-memory LDAP server), through the registrations EnterpriseSecurityModule makes for it. */
class LDAPTeamSyncTest {
    @TempDir
    static Path dataDir;

    /**
     * Shared by all tests, which only read from it after start. It is stopped after the host in
     * stop().
     */
    private static InMemoryDirectoryServer ldap;
    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() throws Exception {
        // The base DN limits stored entries to the dc=example,dc=com subtree. Listener port 0 lets
        // the server bind a free port, which getListenPort() reads back.
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        ldap = new InMemoryDirectoryServer(config);
        // Parents are added before children, because an entry's parent must already exist: first
        // the domain, then the two units, then alice and the groups.
        ldap.add(new Entry("dn: dc=example,dc=com", "objectClass: domain", "dc: example"));
        ldap.add(new Entry("dn: ou=users,dc=example,dc=com", "objectClass: organizationalUnit", "ou: users"));
        ldap.add(new Entry("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups"));
        ldap.add(new Entry("dn: uid=alice,ou=users,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice A", "sn: A"));
        ldap.add(new Entry("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
                "member: uid=alice,ou=users,dc=example,dc=com"));
        // devs lists admins, not alice, as a member, so alice reaches devs only through nesting.
        ldap.add(new Entry("dn: cn=devs,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: devs",
                "member: cn=admins,ou=groups,dc=example,dc=com"));
        ldap.startListening();

        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new EnterpriseSecurityModule(new Configuration(false, dataDir))));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.close();
        // The true argument also closes any client connections that are still open.
        ldap.shutDown(true);
    }

    /**
     * Auth service on the shared directory with no bind DN and an unset password. It finds users
     * by objectClass and uid, and takes entryUUID as the unique id, uid as the name and cn as the
     * full name.
     */
    private static AuthServiceBackendDTO authService(String id) {
        return new AuthServiceBackendDTO(id, "directory", "", new LDAPAuthServiceBackendConfig("ldap",
                List.of(new LDAPConnectorConfig.LDAPServer("127.0.0.1", ldap.getListenPort())), null, EncryptedValue.createUnset(),
                "ou=users,dc=example,dc=com", "(&(objectClass=inetOrgPerson)(uid={0}))", "entryUUID", "uid", "cn"));
    }

    /**
     * Groups are all groupOfNames entries under ou=groups, which here are admins and devs.
     * selectionType and selection decide which of them become teams.
     */
    private static TeamSyncBackendDTO teamSync(String authServiceId, TeamSyncBackendDTO.SelectionType selectionType, Set<String> selection) {
        return TeamSyncBackendDTO.builder().authServiceBackendId(authServiceId).selectionType(selectionType).selection(selection)
                .config(LDAPTeamSyncBackendConfig.builder().groupSearchBase("ou=groups,dc=example,dc=com")
                        .groupSearchPattern("(objectClass=groupOfNames)").build())
                .build();
    }

    /**
     * Each call makes a new backend from the host's factory, bound to the given sync config and
     * auth service.
     */
    private static LDAPTeamSyncBackend backend(TeamSyncBackendDTO teamSync, AuthServiceBackendDTO authService) {
        return host.getInstance(LDAPTeamSyncBackend.Factory.class).create(teamSync, authService);
    }

    /**
     * Collectors.toMap throws on a duplicate key, so two synced teams with the same name under one
     * auth service would fail the test here.
     */
    private static Map<String, TeamDTO> syncedTeams(String authServiceId) {
        return host.getInstance(TeamsService.class).findSyncedTeams(authServiceId).stream()
                .collect(Collectors.toMap(TeamDTO::name, team -> team));
    }

    @Test
    void testsADirectoryConfigurationOverHttp() throws Exception {
        // The JSON describes an auth service with a null id and a sync config whose
        // auth_service_backend_id is none. formatted() fills in the directory's port.
        final String body = """
                {"auth_service_backend_configuration": {"id": null, "title": "directory", "description": "", "config": {
                   "type": "ldap", "servers": [{"hostname": "127.0.0.1", "port": %d}], "system_user_dn": null,
                   "system_user_password": {"encrypted_value": "", "salt": ""},
                   "user_search_base": "ou=users,dc=example,dc=com", "user_search_pattern": "(uid={0})",
                   "user_unique_id_attribute": "entryUUID", "user_name_attribute": "uid", "user_full_name_attribute": "cn"}},
                 "team_sync_backend_configuration": {"auth_service_backend_id": "none", "config": {"type": "ldap",
                   "group_search_base": "ou=groups,dc=example,dc=com", "group_search_pattern": "(objectClass=groupOfNames)"}}}
                """.formatted(ldap.getListenPort());
        final String auth = java.util.Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "team-sync/test/backend"))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());

        assertThat(response.statusCode()).isEqualTo(200);
        // Found 2 group(s) counts admins and devs, the two groupOfNames entries under ou=groups.
        assertThat(response.body()).contains("\"success\":true").contains("Found 2 group(s)").contains("\"title\":\"devs\"");
    }

    @Test
    void refusesToTriggerASyncWithoutALicence() throws Exception {
        final String auth = java.util.Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        // The trigger target is a random id, yet 402 is expected, so the refusal must come before
        // any lookup of a sync config with that id.
        final HttpResponse<String> response = client.send(HttpRequest.newBuilder(
                        URI.create(host.getBaseUri() + "team-sync/trigger/" + new org.bson.types.ObjectId().toHexString()))
                .header("Authorization", "Basic " + auth)
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());

        assertThat(response.statusCode()).isEqualTo(402);
    }

    @Test
    void syncCreatesATeamPerSelectedGroupAndDeletesTeamsOfGroupsNoLongerSelected() throws Exception {
        final AuthServiceBackendDTO authService = authService("svc-sync");

        // ALL with an empty selection keeps every group found, so both groups become teams under
        // svc-sync.
        final TeamSyncResult first = backend(teamSync("svc-sync", TeamSyncBackendDTO.SelectionType.ALL, Set.of()), authService).syncGroups();
        assertThat(first.success()).isTrue();
        assertThat(syncedTeams("svc-sync")).containsOnlyKeys("admins", "devs");

        // The selection holds group UIDs, not names, so the admins UID is read back from the team
        // the first sync created.
        final String adminsUid = syncedTeams("svc-sync").get("admins").authServiceUid().orElseThrow();
        // EXCLUDE with that UID keeps only devs. The admins team must be reported in deletedTeams
        // and be gone from the store.
        final TeamSyncResult second = backend(teamSync("svc-sync", TeamSyncBackendDTO.SelectionType.EXCLUDE, Set.of(adminsUid)), authService).syncGroups();
        assertThat(second.deletedTeams()).extracting(TeamDTO::name).containsExactly("admins");
        assertThat(syncedTeams("svc-sync")).containsOnlyKeys("devs");
    }

    @Test
    void aUserJoinsTheTeamsOfHerGroupsIncludingNestedOnesAndLeavesOthers() throws Exception {
        final AuthServiceBackendDTO authService = authService("svc-user");
        // The user UID is the Base64 of alice's entryUUID bytes, matching the auth service's
        // unique id attribute. The entry holds entryUUID even though the setup never set it.
        final String aliceUid = Base64.encode(ldap.getEntry("uid=alice,ou=users,dc=example,dc=com", "entryUUID")
                .getAttributeValueBytes("entryUUID"));
        final TeamsService teams = host.getInstance(TeamsService.class);
        // This synced team belongs to the same auth service, but its group UID gone is not in the
        // directory. user-1 is already a member, so the sync has to take her out.
        final TeamDTO stale = teams.createOrUpdate(TeamDTO.builder().name("old").type(TeamDTO.Type.SYNCED)
                .authServiceId("svc-user").authServiceUid("gone").users(Set.of("user-1")).build());

        backend(teamSync("svc-user", TeamSyncBackendDTO.SelectionType.ALL, Set.of()), authService).syncForUser(UserDetails.builder()
                .authServiceType("ldap").authServiceId("svc-user").base64AuthServiceUid(aliceUid).username("alice")
                .databaseId("user-1").build());

        // alice gets admins from her direct membership, and devs because admins is a member of
        // devs.
        assertThat(teams.getForUser("user-1")).extracting(TeamDTO::name).containsExactlyInAnyOrder("admins", "devs");
        assertThat(teams.isMember(stale.id(), "user-1")).isFalse();
    }

    @Test
    void aGroupSearchThatTheDirectoryCutsShortChangesNoMembership() throws Exception {
        // The same directory, but a server that returns at most one entry per search.
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        config.setMaxSizeLimit(1);
        final InMemoryDirectoryServer cutShort = new InMemoryDirectoryServer(config);
        // Copies every entry of the main directory. The UIDs below are then read from cutShort
        // itself, the server the backend will query.
        cutShort.addEntries(ldap.search("dc=example,dc=com", SearchScope.SUB, "(objectClass=*)").getSearchEntries());
        cutShort.startListening();
        try {
            final AuthServiceBackendDTO authService = new AuthServiceBackendDTO("svc-cut", "directory", "", new LDAPAuthServiceBackendConfig("ldap",
                    List.of(new LDAPConnectorConfig.LDAPServer("127.0.0.1", cutShort.getListenPort())), null, EncryptedValue.createUnset(),
                    "ou=users,dc=example,dc=com", "(&(objectClass=inetOrgPerson)(uid={0}))", "entryUUID", "uid", "cn"));
            final TeamsService teams = host.getInstance(TeamsService.class);
            // Both groups are stored as synced teams of svc-cut, keyed by the UIDs that cutShort
            // holds and with user-2 as member, so any membership change made by the sync would
            // show.
            for (String group : List.of("admins", "devs")) {
                final String groupUid = Base64.encode(cutShort.getEntry("cn=" + group + ",ou=groups,dc=example,dc=com", "entryUUID")
                        .getAttributeValueBytes("entryUUID"));
                teams.createOrUpdate(TeamDTO.builder().name(group).type(TeamDTO.Type.SYNCED)
                        .authServiceId("svc-cut").authServiceUid(groupUid).users(Set.of("user-2")).build());
            }
            final String aliceUid = Base64.encode(cutShort.getEntry("uid=alice,ou=users,dc=example,dc=com", "entryUUID")
                    .getAttributeValueBytes("entryUUID"));

            // The group search matches two entries, more than the limit of one, and syncForUser is
            // expected to fail with a RuntimeException rather than act on a partial list.
            assertThatThrownBy(() -> backend(teamSync("svc-cut", TeamSyncBackendDTO.SelectionType.ALL, Set.of()), authService)
                    .syncForUser(UserDetails.builder().authServiceType("ldap").authServiceId("svc-cut").base64AuthServiceUid(aliceUid)
                            .username("alice").databaseId("user-2").build()))
                    .isInstanceOf(RuntimeException.class);
            // user-2 keeps both memberships, so the failed sync removed none of them.
            assertThat(teams.getForUser("user-2")).extracting(TeamDTO::name).containsExactlyInAnyOrder("admins", "devs");
        } finally {
            // Runs in finally, so the extra server and its port are released even when an
            // assertion fails.
            cutShort.shutDown(true);
        }
    }
}
