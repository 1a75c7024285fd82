/*
 * Starts a full host once for the whole class, with the Data Lake module and three feature flags
 * on: Iceberg search, external data lake search and Trino. It then drives the Athena credentials
 * REST endpoints over plain HTTP. The send helper adds basic auth for the admin user and a JSON
 * content type to every request. The first test follows one connection through its life: create,
 * list, browse, unknown id, delete, gone. The second test shows that an invalid payload is
 * rejected field by field and is not stored.
 */
package org.zennoren.plugins.datalake.externaldatalake;

import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.datalake.DataLakeModule;
import org.zennoren.plugins.license.LicensePluginModule;

import java.net.ServerSocket;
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

/**
 * The external data lakes as the host serves them with external data lake search (and Trino) on:
 * Athena connections are configured over HTTP and listed as external data lakes beside Trino's; an invalid one is
 * refused, and one whose endpoint cannot be reached answers 502 when it is browsed.
 */
class AthenaCredentialsResourceTest {
    /**
     * Static, so a single directory serves as the host's data_dir for every test in the class.
     */
    @TempDir
    static Path dataDir;

    /**
     * Shared by both tests; started once in startHost and closed in stopHost.
     */
    private static HostInjector host;
    /**
     * Pinned to HTTP/1.1 rather than left to negotiate the protocol version.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        // The root_password set here is the password that send encodes in its basic-auth header.
        // Requests go to host.getBaseUri(), so no fixed port is assumed.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new DataLakeModule(new Configuration(false, dataDir),
                        new FeatureFlags(Set.of(DataLakeModule.ICEBERG_DATA_LAKE_SEARCH, DataLakeModule.EXTERNAL_DATA_LAKE_SEARCH, DataLakeModule.EXTERNAL_DATA_LAKE_TRINO)), true, true)));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * A null body becomes noBody(), which lets GET and DELETE share the helper with POST. The path
     * is appended to the base URI as given, without a leading slash.
     */
    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Binds an ephemeral port and closes the socket right away, so the returned port normally has
     * no listener. That makes the Athena endpoint unreachable.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void athenaConnectionIsConfiguredListedAndBrowsedOverHttp() throws Exception {
        // Points the connection at the closed port, so browsing it later must fail at the
        // connection level.
        final String endpoint = "http://127.0.0.1:" + closedPort();
        final HttpResponse<String> created = send("POST", "data_lakes/athena/credentials", """
                {"title": "Security lake", "region": "eu-west-1", "access_key_id": "AKIDEXAMPLE",
                 "secret_access_key": "secret-value", "s3_output_location": "s3://results/athena/",
                 "stream_id": "000000000000000000000001", "endpoint": "%s"}
                """.formatted(endpoint));
        // Passing the body to as() makes it appear in the failure message if the status is not
        // 200.
        assertThat(created.statusCode()).as(created.body()).isEqualTo(200);
        // The response echoes the title but must not contain the secret access key.
        assertThat(created.body()).contains("\"title\":\"Security lake\"").doesNotContain("secret-value");
        // Pulls the 24-hex-digit id out of the JSON. If the pattern does not match, replaceAll
        // returns the whole body, and the later assertions fail.
        final String id = created.body().replaceAll(".*\"id\":\"([0-9a-f]{24})\".*", "$1");

        final HttpResponse<String> lakes = send("GET", "data_lakes/info", null);
        // The new connection is listed as an EXTERNAL lake with storage type ATHENA, next to an
        // entry with storage type TRINO.
        assertThat(lakes.body()).contains("\"id\":\"" + id + "\"", "\"type\":\"EXTERNAL\"", "\"storage_type\":\"ATHENA\"", "\"storage_type\":\"TRINO\"");

        final HttpResponse<String> catalogs = send("GET", "data_lakes/" + id + "/catalogs", null);
        // The endpoint cannot be reached, so the schema read fails and is reported as 502. The
        // message names the lake id and the endpoint host.
        assertThat(catalogs.statusCode()).as(catalogs.body()).isEqualTo(502);
        assertThat(catalogs.body()).contains("Could not read the schema of data lake " + id, "127.0.0.1");

        // An id that was never created gives 404 instead of 502.
        assertThat(send("GET", "data_lakes/000000000000000000000009/catalogs", null).statusCode()).isEqualTo(404);
        assertThat(send("DELETE", "data_lakes/athena/credentials/" + id, null).statusCode()).isEqualTo(200);
        // After the delete, the same id gives 404.
        assertThat(send("GET", "data_lakes/athena/credentials/" + id, null).statusCode()).isEqualTo(404);
    }

    @Test
    void invalidConnectionIsRefusedWithTheErrorsByField() throws Exception {
        final HttpResponse<String> response = send("POST", "data_lakes/athena/credentials", """
                {"title": "Broken", "region": "nowhere-1", "access_key_id": "AKIDEXAMPLE",
                 "s3_output_location": "results/athena/", "stream_id": "000000000000000000000001"}
                """);
        assertThat(response.statusCode()).isEqualTo(400);
        // The errors are keyed by the failing field names, and the valid title does not appear
        // among them.
        assertThat(response.body()).contains("region", "secret_access_key", "s3_output_location").doesNotContain("\"title\"");
        // A rejected connection is not stored, so the list does not show it.
        assertThat(send("GET", "data_lakes/athena/credentials", null).body()).doesNotContain("Broken");
    }
}
