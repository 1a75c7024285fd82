/*
 * Calls the warm tier repository REST endpoints on a started host and then checks the adapter's
 * repositories. A fresh host is built and started before each test and closed after it, so
 * repositories saved in one test never reach another. Requests go through DataTieringHost.send,
 * which adds basic auth.
 */
package org.zennoren.plugins.datatiering;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/** The warm tier repositories, served over HTTP by the host with the data tiering module installed as the program does. */
class WarmTierRepositoryResourceTest {
    @TempDir
    Path dataDir;

    private DataTieringHost host;

    @BeforeEach
    void startHost() {
        host = new DataTieringHost(dataDir);
        host.host.start();
    }

    @AfterEach
    void stopHost() {
        host.host.close();
    }

    private URI uri(String path) {
        // The base URI is expected to end with a slash; path is empty for the collection and /name
        // for a single repository.
        return URI.create(host.host.getBaseUri() + "datatiering/repositories" + path);
    }

    private HttpResponse<String> post(String body) throws Exception {
        return host.send(HttpRequest.newBuilder(uri(""))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void createsAnFsRepositoryOnTheSearchClusterAndListsIt() throws Exception {
        final HttpResponse<String> created = post("{\"type\":\"fs\",\"name\":\"warm\",\"location\":\"/srv/warm\"}");
        final HttpResponse<String> listed = host.send(HttpRequest.newBuilder(uri("")));

        assertThat(created.statusCode()).isEqualTo(200);
        // The POST stored the repository in the in-memory adapter.
        assertThat(host.adapter.repositories).containsOnlyKeys("warm");
        // The ready flag comes from the adapter, which reports every repository state as ready.
        assertThat(listed.body()).contains("\"name\":\"warm\"").contains("\"location\":\"/srv/warm\"").contains("\"ready\":true");
    }

    @Test
    void refusesARepositoryTypeTheClusterDoesNotSupport() throws Exception {
        final HttpResponse<String> response = post("{\"type\":\"s3\",\"name\":\"warm\",\"bucket\":\"b\"}");

        // The adapter reports fs as its only type, so the s3 request is refused and nothing is
        // saved.
        assertThat(response.statusCode()).isEqualTo(400);
        assertThat(host.adapter.repositories).isEmpty();
    }

    @Test
    void keepsARepositoryWithSnapshotsUnlessTheSnapshotsGoToo() throws Exception {
        post("{\"type\":\"fs\",\"name\":\"warm\",\"location\":\"/srv/warm\"}");
        // The repository saved by the POST gives createSnapshot its snapshot map; the POST's
        // response is not checked here.
        host.adapter.createSnapshot("warm", "test_1", "test_1");

        final HttpResponse<String> refused = host.send(HttpRequest.newBuilder(uri("/warm")).DELETE());
        assertThat(refused.statusCode()).isEqualTo(400);
        assertThat(host.adapter.repositories).containsOnlyKeys("warm");

        // with_snapshots=true lets the delete go ahead despite the snapshot; 204 means no body
        // comes back.
        final HttpResponse<String> deleted = host.send(HttpRequest.newBuilder(uri("/warm?with_snapshots=true")).DELETE());
        assertThat(deleted.statusCode()).isEqualTo(204);
        assertThat(host.adapter.repositories).isEmpty();
    }
}
