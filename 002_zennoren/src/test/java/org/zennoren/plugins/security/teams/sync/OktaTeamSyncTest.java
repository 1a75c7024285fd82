package org.zennoren.plugins.security.teams.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.util.Base64;
import org.graylog2.Configuration;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.security.EnterpriseSecurityModule;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.okta.OktaAPIClient;
import org.zennoren.plugins.security.okta.OktaClientFactory;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** The Okta team sync of the module as the host joins it, against an Okta API played on 127.0.0.1. */
class OktaTeamSyncTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static HttpServer okta;

    /**
     * embedded is either empty or a block starting with a comma, so the object stays valid JSON.
     * For example, group("g2", "devs", "") yields
     * {"id":"g2","profile":{"name":"devs","description":"devs team"}}.
     */
    private static String group(String id, String name, String embedded) {
        return "{\"id\":\"%s\",\"profile\":{\"name\":\"%s\",\"description\":\"%s team\"}%s}".formatted(id, name, name, embedded);
    }

    /**
     * Answers 200 with the body's UTF-8 byte count as the content length. When next is not null it
     * adds a rel=next Link to /api/v1/groups?after=next on this server, then closes the exchange.
     */
    private static void reply(HttpExchange exchange, String body, String next) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        if (next != null) {
            exchange.getResponseHeaders().add("Link", "<http://127.0.0.1:%d/api/v1/groups?after=%s>; rel=\"next\"".formatted(okta.getAddress().getPort(), next));
        }
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @BeforeAll
    static void start() throws Exception {
        // Set before any Okta client is created, because the local server speaks plain http.
        System.setProperty("okta.testing.disableHttpsCheck", "true");
        okta = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two pages of groups; the first one links to the second through its "after" cursor.
        okta.createContext("/api/v1/groups", exchange -> {
            // getQuery() returns null for a request without a query. String.valueOf turns that
            // into the text null, so contains() does not fail.
            final String query = String.valueOf(exchange.getRequestURI().getQuery());
            if (query.contains("after=page2")) {
                reply(exchange, "[" + group("g2", "devs", "") + "]", null);
            } else {
                // The first page holds admins, with usersCount 7 in its _embedded stats, and links
                // to page2. The devs page has neither stats nor a next link, which ends the
                // paging.
                reply(exchange, "[" + group("g1", "admins", ",\"_embedded\":{\"stats\":{\"usersCount\":7}}") + "]", "page2");
            }
        });
        // Only the user 00ualice is served, and her only group is devs.
        okta.createContext("/api/v1/users/00ualice/groups", exchange -> reply(exchange, "[" + group("g2", "devs", "") + "]", null));
        okta.start();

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
        okta.stop(0);
    }

    private static AuthServiceBackendDTO authService(String id) {
        return new AuthServiceBackendDTO(id, "okta", "", OktaAuthServiceBackendConfig.builder()
                .oktaBaseUrl("http://127.0.0.1:" + okta.getAddress().getPort() + "/oauth2/default")
                .callbackUrl("http://127.0.0.1/callback").clientId("client").clientSecret(EncryptedValue.createUnset()).build());
    }

    private static TeamSyncBackendDTO teamSync(String authServiceId, EncryptedValue token) {
        return TeamSyncBackendDTO.builder().authServiceBackendId(authServiceId).selectionType(TeamSyncBackendDTO.SelectionType.ALL)
                .selection(Set.of()).config(OktaTeamSyncBackendConfig.builder().oktaApiToken(token).build()).build();
    }

    /** The module's backend, with an API client that keeps the test server's http scheme. */
    private static OktaTeamSyncBackend backend(TeamSyncBackendDTO teamSync, AuthServiceBackendDTO authService) {
        // Built by hand rather than through the host, so the client lambda can call
        // OktaAPIClient.testClient while still using the host's OktaClientFactory.
        final OktaClientFactory clients = host.getInstance(OktaClientFactory.class);
        return new OktaTeamSyncBackend(teamSync, authService, host.getInstance(TeamsService.class),
                (baseUrl, token) -> OktaAPIClient.testClient(baseUrl, token, clients));
    }

    private static EncryptedValue token() {
        // Encrypted with the host's EncryptedValueService, because the sync config holds the token
        // as an EncryptedValue.
        return host.getInstance(EncryptedValueService.class).encrypt("okta-api-token");
    }

    @Test
    void syncCreatesATeamForEveryGroupOnEveryPage() {
        final TeamSyncResult result = backend(teamSync("okta-sync", token()), authService("okta-sync")).syncGroups();

        assertThat(result.success()).isTrue();
        // Both pages must be read, since devs is reachable only through the after=page2 link of
        // the first page.
        assertThat(host.getInstance(TeamsService.class).findSyncedTeams("okta-sync"))
                .extracting(TeamDTO::name).containsExactlyInAnyOrder("admins", "devs");
    }

    @Test
    void aUserJoinsTheTeamsOfHerOktaGroups() {
        final TeamsService teams = host.getInstance(TeamsService.class);

        // The UID is the Base64 of the Okta user id 00ualice. The backend has to decode it to
        // reach /api/v1/users/00ualice/groups, the only user route the server answers.
        backend(teamSync("okta-user", token()), authService("okta-user")).syncForUser(UserDetails.builder()
                .authServiceType("okta").authServiceId("okta-user").base64AuthServiceUid(Base64.encode("00ualice"))
                .username("alice").databaseId("user-1").build());

        assertThat(teams.getForUser("user-1")).extracting(TeamDTO::name).containsExactly("devs");
    }

    @Test
    void theTestCountsMembersFromTheGroupStatsAndZeroWithoutThem() {
        // admins takes its count of 7 from its _embedded stats, and devs reports 0 because it has
        // none.
        final TeamSyncBackendTestResult result = backend(teamSync("okta-test", token()), authService("okta-test")).test(null, null);

        assertThat(result.isSuccess()).isTrue();
        assertThat(result.toString()).contains("Found 2 group(s)").contains("membersTotal=7").contains("membersTotal=0");
    }

    @Test
    void anUpdateThatKeepsTheTokenGetsTheStoredOne() {
        final EncryptedValue stored = token();
        // isKeepValue(true) marks the token as unchanged. prepareConfigUpdate is expected to
        // replace it with the token from the backend's current config, stored.
        final TeamSyncBackendDTO update = teamSync("okta-keep", EncryptedValue.builder().isKeepValue(true).build());

        final TeamSyncBackendDTO prepared = backend(teamSync("okta-keep", stored), authService("okta-keep")).prepareConfigUpdate(update);

        assertThat(((OktaTeamSyncBackendConfig) prepared.config()).oktaApiToken()).isEqualTo(stored);
    }
}
