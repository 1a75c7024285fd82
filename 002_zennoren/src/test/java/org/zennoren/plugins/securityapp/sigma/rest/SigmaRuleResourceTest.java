package org.zennoren.plugins.securityapp.sigma.rest;

import org.graylog2.host.HostInjector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.securityapp.sigma.SigmaTestHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The Sigma rule and Git repository resources as the host serves them through SigmaModule. Both
 * need a Security licence; with none installed every call is refused with 402.
 */
class SigmaRuleResourceTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        host = SigmaTestHost.start(dataDir);
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).header("X-Requested-By", "test").build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void importListAndDeleteOfRulesAndTheRepositoryListAreRefusedWithoutALicence() throws Exception {
        final String importBody = "{\"entity\":{\"rules\":[{\"id\":\"rules/whoami.yml\",\"repo_id\":\"000000000000000000000001\"}]}}";
        final HttpResponse<String> imported = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "sigma/rules/import"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(importBody)));
        final HttpResponse<String> listed = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "sigma/rules?page=1&per_page=10")).GET());
        final HttpResponse<String> deleted = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "sigma/rules/000000000000000000000001")).DELETE());
        final HttpResponse<String> repositories = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "sigma/repositories")).GET());

        assertThat(imported.statusCode()).isEqualTo(402);
        assertThat(listed.statusCode()).isEqualTo(402);
        assertThat(listed.body()).contains("A valid Security license was not found.");
        assertThat(deleted.statusCode()).isEqualTo(402);
        assertThat(repositories.statusCode()).isEqualTo(402);
    }
}
