/*
 * Starts a host with the licence module and a non-cloud EnterpriseSecurityModule, then checks what
 * the module wires up. This covers the teams HTTP endpoint, the team sync backend factories
 * (compared with a second host built for cloud), ownership grants on a team's members, and removal
 * of a deleted entity from stored collections. The class-level host is shared by all tests, so
 * each creates its team under a different name.
 */
package org.zennoren.plugins.security;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.graylog2.Configuration;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.database.users.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.grn.GRN;
import org.zennoren.plugins.collections.CollectionEntityRegistrationHandler;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamGRNTypes;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.AuthNTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackend;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.entities.EntityRegistrar;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** The real EnterpriseSecurityModule installed through the host, as EnterprisePlugin creates it. */
class EnterpriseSecurityModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        // Configuration(false, dataDir) is the non-cloud setup; the backend test builds a cloud
        // host to compare against it.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new EnterpriseSecurityModule(new Configuration(false, dataDir))));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Stub user whose id and name are both the given string; the ownership test expects it back as
     * the GRN grn::::user:<name>.
     */
    private static User user(String name) {
        return new User() {
            @Override
            public String getId() {
                return name;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    private static HttpResponse<String> get(String path) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesTheTeamsOfTheModuleOverHttp() throws Exception {
        host.getInstance(TeamsService.class).createTeam(
                TeamDTO.builder().name("green-team").description("Threat hunters").build(), user("admin"));

        // Searching for "green" must find the team just created, and the body is checked as raw
        // JSON text.
        final HttpResponse<String> response = get("teams?query=green");

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"name\":\"green-team\"");
    }

    @Test
    void theOktaNameIsTheOktaTeamSyncOffCloudAndTheAuthNTeamSyncOnCloud(@TempDir Path cloudDir) {
        // A second host with its own temporary directory and is_cloud set, both in the settings
        // and in the module's Configuration. It is closed in finally, so a failing assertion does
        // not leave it running.
        final HostInjector cloud = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", cloudDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "is_cloud", "true")),
                List.of(new LicensePluginModule(), new EnterpriseSecurityModule(new Configuration(true, cloudDir))));
        try {
            // On cloud exactly three keys are bound, and "okta" maps to the AuthN factory. Off
            // cloud, two more keys, oidc and saml, are bound, and "okta" maps to its own factory.
            assertThat(teamSyncBackends(cloud).keySet()).containsExactlyInAnyOrder("okta", "ldap", "active-directory");
            assertThat(teamSyncBackends(cloud).get("okta")).isInstanceOf(AuthNTeamSyncBackend.Factory.class);
            assertThat(teamSyncBackends(host).keySet()).containsExactlyInAnyOrder("okta", "oidc", "saml", "ldap", "active-directory");
            assertThat(teamSyncBackends(host).get("okta")).isInstanceOf(OktaTeamSyncBackend.Factory.class);
        } finally {
            cloud.close();
        }
    }

    private static Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackends(HostInjector host) {
        // The map is a generic binding, so it is fetched from the underlying Guice injector by a
        // TypeLiteral key. The anonymous subclass is what keeps the full parameterized type at
        // runtime.
        return host.getInstance(Injector.class).getInstance(Key.get(new TypeLiteral<Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>>>() {}));
    }

    @Test
    void theCreatorOfATeamOwnsItsMembersUntilTheTeamIsDeleted() {
        final TeamsService teams = host.getInstance(TeamsService.class);
        final TeamDTO team = teams.createTeam(TeamDTO.builder().name("purple-team").description("").build(), user("alice"));
        // A team's members are addressed by a team_users GRN of the team id, which differs from
        // the team GRN used in the collection test.
        final GRN members = GRN.parse("grn::::team_users:" + team.id());
        final DBGrantService grants = host.getInstance(DBGrantService.class);

        // Creating the team makes its creating user the single owner of that members target.
        assertThat(grants.getOwnersForTargets(List.of(members))).containsEntry(members, Set.of(GRN.parse("grn::::user:alice")));

        teams.delete(team.id());

        // Deleting the team also removes that grant, leaving no owners for the target at all.
        assertThat(grants.getOwnersForTargets(List.of(members))).isEmpty();
    }

    @Test
    void aDeletedEntityLeavesItsCollections() {
        // Reads the collection that the registration handler names as raw documents, bypassing any
        // entity mapping.
        final MongoCollection<Document> collections = host.getInstance(MongoCollections.class)
                .nonEntityCollection(CollectionEntityRegistrationHandler.COLLECTION_NAME, Document.class);
        final TeamDTO team = host.getInstance(TeamsService.class).createTeam(
                TeamDTO.builder().name("orange-team").description("").build(), user("admin"));
        final String teamGrn = "grn::::team:" + team.id();
        // A collection holding this team's GRN and one unrelated dashboard GRN, inserted straight
        // into the store.
        collections.insertOne(new Document("title", "responders").append("entities", List.of(teamGrn, "grn::::dashboard:d1")));

        // Unregistering the team must strip its GRN from every collection that lists it, leaving
        // the other entries in order.
        host.getInstance(EntityRegistrar.class).unregisterEntity(team.id(), TeamGRNTypes.TEAM);

        assertThat(collections.find(Filters.eq("title", "responders")).first().getList("entities", String.class))
                .containsExactly("grn::::dashboard:d1");
    }
}
