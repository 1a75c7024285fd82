/*
 * Builds a full host injector on OpenSearch 3 and checks what its version-aware providers hand
 * out. The injector joins the licence, archive and data tiering modules, any extra modules and the
 * OpenSearch 3 plug-in's modules. The first test adds the OpenSearch 2 module as well and still
 * expects the OpenSearch 3 snapshot and metrics adapters. The second points the host at a loopback
 * server that answers the snapshot repository listing, and checks which repositories the snapshot
 * adapter keeps.
 */
package org.zennoren.plugins.enterprise.os3;

import com.google.inject.Module;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graylog2.Configuration;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.datatiering.DataTieringChecker;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.storage.SearchVersion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.ArchivePluginModule;
import org.zennoren.plugins.datatiering.EnterpriseModuleDataTiering;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.datatiering.binding.SnapshotsAdapterProvider;
import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.plugins.enterprise.os2.EnterpriseOS2Module;
import org.zennoren.plugins.enterprise.os3.securityapp.metrics.SecurityAppMetricsIndexerOS;
import org.zennoren.plugins.enterprise.os3.snapshots.SnapshotsAdapterOS;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexerProvider;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The OpenSearch 3 plug-in's modules joined as the host joins them, beside the OpenSearch 2 ones: a host on
 * OpenSearch 3 gets the OpenSearch 3 adapters from the version-aware providers.
 */
class EnterpriseOS3PluginTest {
    @TempDir
    Path dataDir;

    /**
     * Set by startHost and closed after each test.
     */
    private HostInjector host;

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void aHostOnOpenSearch3GetsTheOpenSearch3Adapters() {
        // The OpenSearch 2 module is joined with a 2.0.0 version, yet the host's search_version
        // setting is 3.1.0, and both providers are expected to pick the OpenSearch 3 classes.
        startHost(List.of(new EnterpriseOS2Module(SearchVersion.opensearch(2, 0, 0))), Map.of());

        assertThat(host.getInstance(SnapshotsAdapterProvider.class).get()).isInstanceOf(SnapshotsAdapterOS.class);
        assertThat(host.getInstance(SecurityAppMetricsIndexerProvider.class).get()).isInstanceOf(SecurityAppMetricsIndexerOS.class);
    }

    @Test
    void aRepositoryOfAnotherTypeIsLeftOutOfTheRepositories() throws IOException {
        // The context on /_snapshot handles that path and every path under it.
        final HttpServer searchServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        searchServer.createContext("/_snapshot", exchange -> {
            // Two repositories, one of type url and one of type fs; only the fs one is expected to
            // be kept.
            final byte[] body = ("{\"old\":{\"type\":\"url\",\"settings\":{\"url\":\"file:/srv/old\"}},"
                    + "\"warm\":{\"type\":\"fs\",\"settings\":{\"location\":\"/srv/warm\"}}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        searchServer.start();
        try {
            // The only extra setting points the search hosts at this server.
            startHost(List.of(), Map.of("elasticsearch_hosts", "http://127.0.0.1:" + searchServer.getAddress().getPort()));
            final SnapshotsAdapter adapter = host.getInstance(SnapshotsAdapterProvider.class).get();

            assertThat(adapter.repositoryExists("warm")).isTrue();
            assertThat(adapter.getRepositories()).extracting(Repository::name).containsExactly("warm");
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            searchServer.stop(0);
        }
    }

    /** Starts the host on OpenSearch 3 with the licence, archive and data tiering modules, the given ones and the plug-in's. */
    private void startHost(List<Module> extraModules, Map<String, String> extraSettings) {
        // Configuration built on the test's data directory and shared by the archive and data
        // tiering modules.
        final Configuration configuration = new Configuration(false, dataDir);
        final List<Module> modules = new ArrayList<>(List.of(new LicensePluginModule(),
                new ArchivePluginModule(new ElasticsearchConfiguration(), configuration),
                new EnterpriseModuleDataTiering(new DataTieringChecker(new FeatureFlags(Set.of()), configuration))));
        // Extra modules go after the base three and before the plug-in's own modules.
        modules.addAll(extraModules);
        modules.addAll(new EnterpriseOS3Plugin().modules());
        final Map<String, String> settings = new HashMap<>(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "search_version", "OpenSearch:3.1.0",
                "password_secret", "test-password-secret-0123456789"));
        // Extra settings are applied last, so they override the defaults above.
        settings.putAll(extraSettings);
        host = new HostInjector(HostSettings.of(settings), modules);
        // The injector is started once it is built, and the tests read the providers only after
        // this.
        host.start();
    }
}
