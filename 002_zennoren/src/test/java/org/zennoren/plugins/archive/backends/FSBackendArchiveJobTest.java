/*
 * Runs a real host with the archive plugin against a small HTTP server on loopback that answers
 * the search calls made while archiving. The test archives index test_0 through the configured
 * file system backend, then checks the catalog entry and the files written. It then loads the
 * archive metadata and restores it into a freshly created index of the restored-archives index
 * set. Host and server are created before each test and torn down after it, with the data
 * directory in a temporary folder.
 */
package org.zennoren.plugins.archive.backends;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.graylog2.Configuration;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.ArchivePluginModule;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.scheduler.JobExecutionContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Archiving an index into the file system backend, with the search server played on 127.0.0.1, and
 * restoring the archive into a new index of the restored-archives index set.
 */
class FSBackendArchiveJobTest {
    /**
     * Three documents of stream s1 from two sources, an hour apart, so the archive's earliest and
     * latest timestamps are 10:00 and 12:00.
     */
    private static final String DOCUMENTS = "["
            + "{\"_source\":{\"message\":\"first\",\"source\":\"host-a\",\"timestamp\":\"2026-01-01 10:00:00.000\",\"streams\":[\"s1\"]}},"
            + "{\"_source\":{\"message\":\"second\",\"source\":\"host-b\",\"timestamp\":\"2026-01-01 11:00:00.000\",\"streams\":[\"s1\"]}},"
            + "{\"_source\":{\"message\":\"third\",\"source\":\"host-a\",\"timestamp\":\"2026-01-01 12:00:00.000\",\"streams\":[\"s1\"]}}]";

    @TempDir
    Path dataDir;

    private HttpServer searchServer;
    private HostInjector host;

    @BeforeEach
    void start() throws IOException {
        // Port 0 picks a free loopback port, which reaches the host through elasticsearch_hosts;
        // backlog 0 uses the system default.
        searchServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler serves every path.
        searchServer.createContext("/", this::answer);
        searchServer.start();
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "elasticsearch_hosts", "http://127.0.0.1:" + searchServer.getAddress().getPort())),
                List.of(new LicensePluginModule(),
                        new ArchivePluginModule(new ElasticsearchConfiguration(), new Configuration(false, dataDir))));
        host.start();
    }

    @AfterEach
    void stop() {
        // The host is closed before the server it talks to.
        host.close();
        searchServer.stop(0);
    }

    /** One scroll page with the three documents, then an empty page; histograms come back empty. */
    private void answer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String body;
        // Only a /_search request with a query string gets the documents, together with scroll id
        // s1.
        if (path.endsWith("/_search") && exchange.getRequestURI().getQuery() != null) {
            body = "{\"_scroll_id\":\"s1\",\"hits\":{\"total\":{\"value\":3},\"hits\":" + DOCUMENTS + "}}";
        } else if (path.equals("/_search/scroll") && exchange.getRequestMethod().equals("POST")) {
            body = "{\"_scroll_id\":\"s1\",\"hits\":{\"total\":{\"value\":3},\"hits\":[]}}";
        } else {
            // Every other call gets an empty JSON object.
            body = "{}";
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The body length is sent up front, so the response is not chunked.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange completes the response.
        exchange.close();
    }

    @Test
    void archivesAnIndexAndRestoresItIntoTheRestoredArchivesIndexSet() throws Exception {
        // The backend id comes from the archive config, and the factory builds the backend from
        // the stored backend settings.
        final String backendId = host.getInstance(ArchiveConfigProvider.class).get().backendId();
        final ArchiveBackend backend = host.getInstance(ArchiveBackendFactory.class)
                .create(host.getInstance(ArchiveBackendService.class).get(backendId).orElseThrow());
        final DateTime createdAt = DateTime.now(DateTimeZone.UTC);

        // Archives index test_0 under archive id test_0_1, with an empty optional and createdAt as
        // the creation time.
        backend.createArchive("test_0_1", "test_0", Optional.empty(), backend.createProgressMonitor("test_0"), createdAt, 3, 1);

        final CatalogEntryDTO entry = host.getInstance(ArchiveMetadataService.class)
                .findByBackendAndArchiveId(backendId, "test_0_1").orElseThrow();
        // All three documents from the single scroll page are counted.
        assertThat(entry.documentCount()).isEqualTo(3);
        // The document timestamps carry no zone and are read as UTC.
        assertThat(entry.timestampMin()).isEqualTo(new DateTime(2026, 1, 1, 10, 0, DateTimeZone.UTC));
        assertThat(entry.timestampMax()).isEqualTo(new DateTime(2026, 1, 1, 12, 0, DateTimeZone.UTC));
        assertThat(entry.segments()).isNotEmpty();
        // The directory is derived from the archive id and creation time, so createdAt must be the
        // value passed to createArchive.
        final Path archiveDirectory = backend.outputPath("test_0_1", createdAt);
        // The directory holds one file beyond the segments.
        assertThat(Files.list(archiveDirectory)).hasSize(entry.segments().size() + 1);

        // Metadata is read back from the catalog entry before restoring.
        final IndexArchiveMetadata metadata = backend.load(entry).orElseThrow();
        final IndexSet restoredArchives = host.getInstance(ArchiveIndexSetProvider.class).get().orElseThrow();
        final Indices indices = host.getInstance(Indices.class);
        // The target index must exist in the restored-archives set before anything is restored
        // into it.
        indices.create("restored-archive-test_0", restoredArchives);
        final AtomicLong restored = new AtomicLong();

        // The execution context is built from nulls, and restored counts the documents written.
        backend.restoreArchive(metadata, new JobExecutionContext(null, null, null), restored, "restored-archive-test_0");

        // Each of the three archived documents is restored exactly once.
        assertThat(restored.get()).isEqualTo(3);
        assertThat(indices.documentCount("restored-archive-test_0")).isEqualTo(3);
    }
}
