/*
 * Starts an embedded host whose only plugin module registers the catalog refresh system job. Each
 * test then goes through the `SystemJobCatalogRefresher`. Refreshes and deletes finish
 * asynchronously, once the host's system job manager has run the job. For that reason every
 * outcome is checked by polling the catalog service or the job manager rather than right after the
 * call.
 */
package org.zennoren.plugins.datalake.jobs;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginModule;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.SystemJobCatalogRefresher;
import org.zennoren.plugins.datalake.rest.DataLakeConfigurationService;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Changes of archiving configurations reach the catalog through a system job that the host's
 * system job manager runs.
 */
class DataLakeCatalogConfigRefreshJobTest {
    /**
     * A 24-digit hex id, the same shape as the other stream ids in these tests. The test stores
     * its configuration under this id.
     */
    private static final String STREAM_ID = "000000000000000000000001";

    @TempDir
    Path dataDir;

    private HostInjector host;

    @BeforeEach
    void setUp() {
        // `data_dir` points at the per-test `@TempDir`, so each test starts with empty state.
        // `tearDown` closes the host again.
        host = new HostInjector(HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789")),
                List.of(new PluginModule() {
                    // the system job as the data lake module registers it
                    @Override
                    protected void configure() {
                        addSystemSchedulerJob(DataLakeCatalogConfigRefreshJob.TYPE_NAME, DataLakeCatalogConfigRefreshJob.class,
                                DataLakeCatalogConfigRefreshJob.Factory.class, DataLakeCatalogConfigRefreshJob.Config.class);
                    }
                }));
    }

    @AfterEach
    void tearDown() {
        host.close();
    }

    /**
     * Polls every 20 ms for up to 10 s. It then asserts the condition one last time, so a timeout
     * fails with an assertion instead of hanging or passing silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    @Test
    void updateAddsACatalogEntryAndDeleteRemovesItWhileItHasNoTable() throws Exception {
        final DataLakeConfigurationService configurationService = host.getInstance(DataLakeConfigurationService.class);
        final DataLakeCatalogService catalogService = host.getInstance(DataLakeCatalogService.class);
        final SystemJobCatalogRefresher refresher = host.getInstance(SystemJobCatalogRefresher.class);
        // Setting a retention time creates the stream's archiving configuration, whose id is read
        // back on the next line.
        configurationService.setArchiveRetentionTime(STREAM_ID, Duration.ofDays(7));
        final String configId = configurationService.getByStreamId(STREAM_ID).orElseThrow().id();

        // The job runs later on the system job manager, so the catalog entry is awaited rather
        // than checked at once.
        refresher.refreshConfigs(Set.of(configId));
        await(() -> catalogService.findByStreamId(STREAM_ID).isPresent());
        assertThat(catalogService.findByStreamId(STREAM_ID).orElseThrow().archiveConfigId()).isEqualTo(configId);

        // The entry was added by the refresh alone and has no table written behind it, so deleting
        // the configuration removes it.
        refresher.deleteConfigs(Set.of(configId));
        await(() -> catalogService.findByStreamId(STREAM_ID).isEmpty());
    }

    @Test
    void anUnknownConfigurationAddsNothing() throws Exception {
        final SystemJobCatalogRefresher refresher = host.getInstance(SystemJobCatalogRefresher.class);
        final var manager = host.getInstance(org.zennoren.scheduler.system.SystemJobManager.class);

        // This id belongs to no stored configuration.
        refresher.refreshConfigs(Set.of("0000000000000000000000ff"));
        // Waits until no job of this type is still running. Without this, the emptiness check
        // below could pass before the job had done anything.
        await(() -> manager.getRunningJobConfigs(DataLakeCatalogConfigRefreshJob.TYPE_NAME).isEmpty());

        assertThat(host.getInstance(DataLakeCatalogService.class).find()).isEmpty();
    }
}
