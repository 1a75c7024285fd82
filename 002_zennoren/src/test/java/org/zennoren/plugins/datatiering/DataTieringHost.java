/*
 * Builds the shared fixture for the data tiering tests: a host injector with the licence, archive
 * and data tiering modules, plus one more module that binds an in-memory snapshot adapter and a
 * clock the test controls. Tests reach bindings through host, snapshot state through adapter, and
 * time through now. Each test class must close host itself. send adds basic auth to requests made
 * against a started host.
 */
package org.zennoren.plugins.datatiering;

import com.google.inject.Module;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.OptionalBinder;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.graylog2.Configuration;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.datatiering.DataTieringChecker;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.storage.SearchVersion;
import org.joda.time.DateTime;
import org.zennoren.plugins.archive.ArchivePluginModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.scheduler.clock.JobSchedulerClock;

/** The host with the data tiering module as the program installs it, an OpenSearch 2 snapshot adapter played in memory, and a clock the test sets. */
final class DataTieringHost {
    /**
     * One HTTP/1.1 client, static so every host instance shares it.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    final InMemorySnapshotsAdapter adapter = new InMemorySnapshotsAdapter();
    /**
     * Holds the construction time until a test sets it; the clock binding reads it on every call,
     * so time stands still between sets.
     */
    final AtomicReference<DateTime> now = new AtomicReference<>(DateTime.now());
    final HostInjector host;

    DataTieringHost(Path dataDir) {
        // This one Configuration over the temporary data dir is handed to both the archive module
        // and the data tiering checker.
        final Configuration configuration = new Configuration(false, dataDir);
        final Module searchServer = binder -> {
            // The adapter is bound for OpenSearch 2.0.0. With search_version OpenSearch:2.19.0
            // below, the newest binding not above 2.19.0 is this one, so the in-memory adapter is
            // the one chosen.
            MapBinder.newMapBinder(binder, SearchVersion.class, SnapshotsAdapter.class)
                    .addBinding(SearchVersion.opensearch(2, 0, 0)).toInstance(adapter);
            // setBinding replaces any default clock the modules supply, so JobSchedulerClock
            // answers with whatever now currently holds.
            OptionalBinder.newOptionalBinder(binder, JobSchedulerClock.class).setBinding().toInstance(now::get);
        };
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "search_version", "OpenSearch:2.19.0",
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(),
                        new ArchivePluginModule(new ElasticsearchConfiguration(), configuration),
                        new EnterpriseModuleDataTiering(new DataTieringChecker(new FeatureFlags(Set.of()), configuration)),
                        searchServer));
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // The password matches root_password above. The header is added before build, so callers
        // pass an unbuilt request builder.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return CLIENT.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }
}
