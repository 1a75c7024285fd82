/*
 * Starts a host with the license and archive plugin modules on a temporary data directory. Each
 * test sets the retention through cluster config and writes catalog entries under the default
 * backend id straight through ArchiveMetadataService. It then runs the deletion periodical once,
 * synchronously through doRun, and checks which entries remain.
 */
package org.zennoren.plugins.archive.deletion;

import org.graylog2.Configuration;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.ArchivePluginModule;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.IdMappingsDTO;
import org.zennoren.plugins.license.LicensePluginModule;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** The deletion periodical as the host runs it, on catalog entries of the default file system backend. */
class ArchiveDeletionPeriodicalTest {
    @TempDir
    Path dataDir;

    private HostInjector host;
    private ArchiveMetadataService metadataService;
    private String backendId;

    @BeforeEach
    void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(),
                        new ArchivePluginModule(new ElasticsearchConfiguration(), new Configuration(false, dataDir))));
        host.start();
        metadataService = host.getInstance(ArchiveMetadataService.class);
        // Entries are saved under the backend the archive config names, so the periodical treats
        // them as archives of a known backend.
        backendId = host.getInstance(ArchiveConfigProvider.class).get().backendId();
    }

    @AfterEach
    void stopHost() {
        host.close();
    }

    /**
     * Writes back the whole current archive config with only the retention changed, converted to
     * its DTO, into cluster config, where ArchiveConfigProvider reads it.
     */
    private void setRetentionDays(int days) {
        final ArchiveConfig config = host.getInstance(ArchiveConfigProvider.class).get().toBuilder().retentionTime(days).build();
        host.getInstance(ClusterConfigService.class).write(new ArchiveConfig.Converter().toDto(config));
    }

    private void catalogEntry(String archiveId, int ageInDays) {
        // Age is counted back from now in UTC; ages of 31 and 29 days against a 30-day retention
        // stay clear of the exact cutoff.
        final DateTime createdAt = DateTime.now(DateTimeZone.UTC).minusDays(ageInDays);
        // Only archiveId, backendId and createdAt matter to these tests; 86400000 ms is one day of
        // histogram bucket.
        metadataService.save(CatalogEntryDTO.builder()
                .archiveId(archiveId)
                .indexName(archiveId)
                .documentCount(1)
                .indexSize(1)
                .indexShardCount(1)
                .createdAt(createdAt)
                .creationDuration(Duration.ZERO)
                .timestampMin(createdAt)
                .timestampMax(createdAt)
                .idMappings(IdMappingsDTO.create(Map.of(), Map.of(), Map.of()))
                .histogramBucketSize(86400000L)
                .backendId(backendId)
                .streamNames(Set.of())
                .sourceNames(Set.of())
                .nodeNames(Set.of())
                .build());
    }

    @Test
    void deletesOnlyArchivesOlderThanTheRetentionTime() {
        setRetentionDays(30);
        catalogEntry("old_archive", 31);
        catalogEntry("young_archive", 29);

        host.getInstance(ArchiveDeletionPeriodical.class).doRun();

        assertThat(metadataService.findAll()).extracting(CatalogEntryDTO::archiveId).containsExactly("young_archive");
    }

    @Test
    void keepsEveryArchiveWhenTheRetentionIsInfinite() {
        // With the infinite setting, even an entry ten years old stays.
        setRetentionDays(ArchiveConfig.RETENTION_TIME_INFINITE);
        catalogEntry("old_archive", 3650);

        host.getInstance(ArchiveDeletionPeriodical.class).doRun();

        assertThat(metadataService.findAll()).extracting(CatalogEntryDTO::archiveId).containsExactly("old_archive");
    }
}
