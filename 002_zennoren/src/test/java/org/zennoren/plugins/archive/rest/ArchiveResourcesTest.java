/*
 * Tests the archive REST endpoints over HTTP against one host per class, with the licence module
 * and the archive module installed and a temporary data directory. startHost must run before any
 * request because every call builds its URI from the host's base URI. All tests share the running
 * host and its stored state. For example, the retention time PUT by one test stays in the config
 * that later tests read, so no test assumes the config is still as the migrations left it. Each
 * request is sent as the root admin with basic authentication.
 */
package org.zennoren.plugins.archive.rest;

import org.graylog2.Configuration;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.ArchivePluginModule;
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

import static org.assertj.core.api.Assertions.assertThat;

/** The archive REST resources, served over HTTP by the host with the archive module installed as the program does. */
class ArchiveResourcesTest {
    @TempDir
    static Path dataDir;

    /**
     * Set in startHost and closed in stopHost; every test runs against this one instance.
     */
    private static HostInjector host;
    /**
     * Pinned to HTTP/1.1 because the JDK client otherwise tries to upgrade plain-HTTP connections
     * to HTTP/2.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        // An http_port of "0" lets the system choose a free port, so tests read the address back
        // through getBaseUri rather than assuming one. The root_password here must match the
        // credentials that send encodes, and the archives directory checked later lies under this
        // dataDir.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(),
                        new ArchivePluginModule(new ElasticsearchConfiguration(), new Configuration(false, dataDir))));
        // Must come before any request; the constructor only wires the host.
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Adds a Basic header for admin with the root password set in startHost, and reads the body as
     * a string so tests can match JSON text.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void migrationsSetUpTheFileSystemBackendAsTheActiveOne() throws Exception {
        final HttpResponse<String> config = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "config")));
        final HttpResponse<String> backends = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "backends")));

        assertThat(config.statusCode()).isEqualTo(200);
        assertThat(backends.statusCode()).isEqualTo(200);
        // The leading and trailing ".*" make replaceAll return only the captured hex id when the
        // one-line JSON body holds "backend_id":"<hex>". If the pattern does not match, the whole
        // body comes back unchanged and the following contains check fails. Because "." does not
        // cross line breaks, this relies on the body being on a single line.
        final String backendId = config.body().replaceAll(".*\"backend_id\":\"([0-9a-f]+)\".*", "$1");
        // Exactly one backend must exist: the one the config points at, of type fs-1, stored under
        // dataDir/archives.
        assertThat(backends.body())
                .contains("\"total\":1")
                .contains("\"id\":\"" + backendId + "\"")
                .contains("\"type\":\"fs-1\"")
                .contains(dataDir.resolve("archives").toString());
    }

    private static HttpResponse<String> putConfig(String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "config"))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void anUpdatedConfigKeepsTheRetentionTimeThatItIsGiven() throws Exception {
        // The current config is read back and only retention_time is swapped, so every other field
        // is sent back as stored. The \d+ match turns, for instance, "retention_time":7 into
        // "retention_time":30.
        final String config = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "config"))).body();

        assertThat(putConfig(config.replaceAll("\"retention_time\":\\d+", "\"retention_time\":30")).statusCode()).isEqualTo(200);
        assertThat(send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "config"))).body()).contains("\"retention_time\":30");
    }

    @Test
    void aConfigThatIsMissingOrCannotBeReadIsRefusedWith400() throws Exception {
        // RAR is not a known compression type, so deserialising this body fails.
        final HttpResponse<String> unknownCompression = putConfig("{\"segment_compression_type\":\"RAR\"}");

        // An empty body counts as a missing config and gets the same 400 as an unreadable one.
        assertThat(putConfig("").statusCode()).isEqualTo(400);
        assertThat(unknownCompression.statusCode()).isEqualTo(400);
        // The error body is the host's ApiError JSON, and its message names the rejected value.
        assertThat(unknownCompression.body()).startsWith("{\"type\":\"ApiError\"").contains("RAR");
    }

    @Test
    void refusesToArchiveAnIndexWithoutALicence() throws Exception {
        // A POST with no body to archive the index test_0; the licence check refuses it before any
        // archiving is attempted.
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "archives/test_0"))
                .POST(HttpRequest.BodyPublishers.noBody()));

        assertThat(response.statusCode()).isEqualTo(402);
        assertThat(response.body()).contains("no valid license");
    }

    @Test
    void clusterWideCallsAreAnsweredByTheLeaderThisNode() throws Exception {
        final HttpResponse<String> direct = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "archives/catalog")));
        // The cluster/ prefix routes the call through the leader. On a single node that is this
        // host, so both answers must be byte-for-byte equal.
        final HttpResponse<String> cluster = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "cluster/archives/catalog")));

        assertThat(cluster.statusCode()).isEqualTo(200);
        assertThat(cluster.body()).isEqualTo(direct.body()).contains("\"backends_context\"");
    }

    @Test
    void answersWithTheIndexSetOfRestoredArchives() throws Exception {
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "index-set")));

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"index_prefix\":\"restored-archive\"");
    }
}
