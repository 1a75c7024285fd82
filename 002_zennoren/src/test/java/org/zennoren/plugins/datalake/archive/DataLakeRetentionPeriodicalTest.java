/*
 * Tests DataLakeRetentionPeriodical inside a HostInjector built from minimal settings, the license
 * module and a module with the data lake bindings the periodical needs. Each test sets a stream's
 * retention through DataLakeConfigurationService and, through DataLakeCatalogService, saves a
 * catalog entry giving the stream's oldest data. doRun reads both and stores deletion work as
 * scheduler triggers, which deletionTriggers reads back from the scheduler_triggers collection.
 * Writing a DataLakeConfig to the cluster config makes a backend active, and the test without one
 * expects no trigger.
 */
package org.zennoren.plugins.datalake.archive;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.datalake.CatalogEntry;
import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.DataLakeDBBackendService;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultService;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultServiceImpl;
import org.zennoren.plugins.datalake.rest.DataLakeConfigurationService;
import org.zennoren.plugins.license.LicensePluginModule;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The retention periodical schedules one deletion job per cut-off time, for the streams whose
 * table holds data older than their retention time, on the services the host provides.
 */
class DataLakeRetentionPeriodicalTest {
    @TempDir
    Path dataDir;

    private HostInjector host;
    private DataLakeConfigurationService configurationService;
    private DataLakeCatalogService catalogService;

    @BeforeEach
    void setUp() {
        // The settings give a data directory under the temporary dir, HTTP port 0, and plain test
        // values for the root password and the password secret.
        host = new HostInjector(HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new PluginModule() {
                    // the bindings of the data lake module that the periodical needs
                    @Override
                    protected void configure() {
                        // The deletion job's data and config types are both registered under its
                        // type name, so Jackson can handle the trigger data the periodical stores
                        // for that job type.
                        registerJacksonSubtype(DataLakeDeletionJob.Data.class, DataLakeDeletionJob.TYPE_NAME);
                        registerJacksonSubtype(DataLakeDeletionJob.Config.class, DataLakeDeletionJob.TYPE_NAME);
                        // Binds the backend and retrieval-result interfaces to their
                        // implementations, because the services the periodical uses ask for these
                        // interfaces.
                        bind(DataLakeBackendService.class).to(DataLakeDBBackendService.class);
                        bind(DataLakeRetrievalResultService.class).to(DataLakeRetrievalResultServiceImpl.class);
                    }
                }));
        configurationService = host.getInstance(DataLakeConfigurationService.class);
        catalogService = host.getInstance(DataLakeCatalogService.class);
    }

    @AfterEach
    void tearDown() {
        host.close();
    }

    /**
     * Sets the stream's retention, reads back the id of the stream's configuration, and saves one
     * catalog entry for the stream's table on backend-1 with oldest as its earliest data.
     */
    private void streamWithData(String streamId, Duration retention, Instant oldest) {
        configurationService.setArchiveRetentionTime(streamId, retention);
        // The catalog entry refers to this configuration id, so the retention is set first and the
        // configuration is read back afterwards.
        final String configId = configurationService.getByStreamId(streamId).orElseThrow().id();
        catalogService.save(List.of(new CatalogEntry(null, configId, "backend-1", streamId,
                TableIdentifier.of("data_lake", "streams", streamId), 10L, oldest, Instant.now(), true)));
    }

    private List<Document> deletionTriggers() {
        // Filters on the job definition type data-lake-delete-v1, so no other scheduled trigger is
        // counted.
        return host.getInstance(MongoConnection.class).getMongoDatabase().getCollection("scheduler_triggers")
                .find(new Document("job_definition_type", "data-lake-delete-v1")).into(new ArrayList<>());
    }

    @Test
    void schedulesOneDeletionPerCutoffForStreamsWithOlderData() {
        // Writes a DataLakeConfig naming backend-1, the same backend the catalog entries were
        // saved with.
        host.getInstance(ClusterConfigService.class).write(new DataLakeConfig("backend-1"));
        final Instant now = Instant.now();
        // Streams 1 and 2 keep one day of data but hold data three and two days old, so both are
        // past their cut-off.
        streamWithData("000000000000000000000001", Duration.ofDays(1), now.minus(3, ChronoUnit.DAYS));
        streamWithData("000000000000000000000002", Duration.ofDays(1), now.minus(2, ChronoUnit.DAYS));
        // all of its data is younger than its retention time
        streamWithData("000000000000000000000003", Duration.ofDays(7), now.minus(2, ChronoUnit.DAYS));

        // Calls doRun directly instead of waiting for the periodical's schedule.
        host.getInstance(DataLakeRetentionPeriodical.class).doRun();

        final List<Document> triggers = deletionTriggers();
        // Streams 1 and 2 have the same one-day retention, so they share a cut-off and end up in a
        // single trigger, while stream 3 is not included.
        assertThat(triggers).hasSize(1);
        final Document data = triggers.getFirst().get("data", Document.class);
        assertThat(data.getList("stream_ids", String.class)).containsExactlyInAnyOrder("000000000000000000000001", "000000000000000000000002");
        // A retention deletion is a ranged delete rather than a full drop, and it carries an upper
        // time bound.
        assertThat(data.getBoolean("full_delete")).isFalse();
        assertThat(data.get("timestamp_to")).isNotNull();
    }

    @Test
    void doesNothingWithoutAnActiveBackend() {
        // The data is old enough to delete, but without a written DataLakeConfig no backend is
        // active.
        streamWithData("000000000000000000000001", Duration.ofDays(1), Instant.now().minus(3, ChronoUnit.DAYS));

        host.getInstance(DataLakeRetentionPeriodical.class).doRun();

        assertThat(deletionTriggers()).isEmpty();
    }

    @Test
    void theStreamsRetentionWinsOverTheDataLakeDefault() {
        final DataLakeRetentionPeriodical periodical = host.getInstance(DataLakeRetentionPeriodical.class);
        // The last argument, 30 days, is the data lake default that stream 2 falls back to below.
        final DataLakeConfig config = DataLakeConfig.create("backend-1", DataLakeConfig.DEFAULT_ICEBERG_COMMIT_INTERVAL, 1, 1, 1, 1,
                null, null, java.util.Optional.empty(), null, null, null, null, null, Duration.ofDays(30));
        configurationService.setArchiveRetentionTime("000000000000000000000001", Duration.ofDays(1));
        // Setting null leaves stream 2 without a retention of its own.
        configurationService.setArchiveRetentionTime("000000000000000000000002", null);

        // Stream 1's own retention of one day wins over the 30-day default.
        assertThat(periodical.retentionOf(configurationService.getByStreamId("000000000000000000000001").orElseThrow(), config)).isEqualTo(Duration.ofDays(1));
        // Stream 2 has no retention of its own, so the 30-day default applies.
        assertThat(periodical.retentionOf(configurationService.getByStreamId("000000000000000000000002").orElseThrow(), config)).isEqualTo(Duration.ofDays(30));
        // A DataLakeConfig made with only the backend name supplies no default, so with neither
        // value retentionOf returns null.
        assertThat(periodical.retentionOf(configurationService.getByStreamId("000000000000000000000002").orElseThrow(), new DataLakeConfig("backend-1"))).isNull();
    }
}
