/*
 * Starts one host with the licence and enterprise security modules, then drives the team endpoints
 * over HTTP as admin with Basic auth. Teams are seeded directly through the injected TeamsService
 * and read back through the REST paths, while the write paths are checked only for their refusal.
 * All tests share the one host and its store, so data written by one test stays visible to the
 * next.
 */
package org.zennoren.plugins.security.teams;

import org.graylog2.Configuration;
import org.zennoren.plugins.security.EnterpriseSecurityModule;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.database.users.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;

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

/** The team resources, served over HTTP by the host with the teams' registrations and the licence module. */
class TeamsResourceTest {
    /**
     * JUnit fills this static directory before startHost runs, and the host takes it both as
     * data_dir and as the Configuration's directory.
     */
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        // Nothing in these settings installs a licence, so the write endpoints are expected to
        // answer 402. The port is 0, so every URL is built from host.getBaseUri().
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
     * This User has the same string as its id and its name. TeamsServiceTest imports it to name a
     * team's creator.
     */
    static User user(String name) {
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

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Pairs the name admin with the root_password from startHost, so every request is sent as
        // that account.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void listsAndReadsStoredTeams() throws Exception {
        final TeamDTO team = host.getInstance(TeamsService.class).createTeam(
                TeamDTO.builder().name("blue-team").description("Incident responders").build(), user("admin"));

        // The query blue has to match only blue-team. The red-team POST in another test is
        // refused, so total stays 1 whatever order the tests run in.
        final HttpResponse<String> list = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "teams?query=blue")));
        assertThat(list.statusCode()).isEqualTo(200);
        assertThat(list.body()).contains("\"name\":\"blue-team\"").contains("\"total\":1");

        final HttpResponse<String> one = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "teams/" + team.id())));
        assertThat(one.statusCode()).isEqualTo(200);
        // A team created without a type is expected to come back as INTERNAL.
        assertThat(one.body()).contains("\"id\":\"" + team.id() + "\"").contains("\"type\":\"INTERNAL\"");
    }

    @Test
    void answersNotFoundForAnUnknownTeam() throws Exception {
        // A freshly generated ObjectId has the shape of a team id but matches no stored team.
        final HttpResponse<String> response = send(HttpRequest.newBuilder(
                URI.create(host.getBaseUri() + "teams/" + new org.bson.types.ObjectId().toHexString())));

        assertThat(response.statusCode()).isEqualTo(404);
    }

    @Test
    void refusesToCreateATeamWithoutALicence() throws Exception {
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "teams"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"entity\":{\"name\":\"red-team\",\"description\":\"\"}}")));

        assertThat(response.statusCode()).isEqualTo(402);
        assertThat(response.body()).contains("No valid enterprise license found.");
        // Checks the store as well as the status, so a handler that wrote the team and then
        // answered 402 would still fail.
        assertThat(names(host.getInstance(TeamsService.class))).doesNotContain("red-team");
    }

    @Test
    void refusesToChangeTheRolesOfATeamWithoutALicence() throws Exception {
        // Both the role id and the body are irrelevant here: 402 is expected for a random role, so
        // the licence refusal has to come before any lookup of the role.
        final HttpResponse<String> response = send(HttpRequest.newBuilder(
                        URI.create(host.getBaseUri() + "authz/roles/" + new org.bson.types.ObjectId().toHexString() + "/teams/add"))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("[]")));

        assertThat(response.statusCode()).isEqualTo(402);
    }

    /**
     * try-with-resources closes the stream from streamAll once all the names are collected.
     */
    static Set<String> names(TeamsService service) {
        try (var stream = service.streamAll()) {
            return stream.map(TeamDTO::name).collect(java.util.stream.Collectors.toSet());
        }
    }
}
