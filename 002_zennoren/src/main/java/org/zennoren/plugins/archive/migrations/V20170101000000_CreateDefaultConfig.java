/*
 * Writes a default archive configuration into cluster config when none is stored yet. upgrade
 * skips cloud deployments and then asks the ArchiveConfigProvider for a stored config. Only if
 * that is empty does it take the provider's default, convert it to its DTO form and write that DTO
 * through ClusterConfigService. Exceptions inside that build-and-write step are logged rather than
 * thrown.
 */
package org.zennoren.plugins.archive.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTO;
import org.graylog2.Configuration;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20170101000000_CreateDefaultConfig extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20170101000000_CreateDefaultConfig.class);

    private final ArchiveConfigProvider archiveConfigProvider;
    private final ClusterConfigService clusterConfigService;
    private final Configuration configuration;

    @Inject
    public V20170101000000_CreateDefaultConfig(ArchiveConfigProvider archiveConfigProvider,
                                               ClusterConfigService clusterConfigService,
                                               Configuration configuration) {
        this.archiveConfigProvider = archiveConfigProvider;
        this.clusterConfigService = clusterConfigService;
        this.configuration = configuration;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2017-01-01T00:00:00Z");
    }

    @Override
    public void upgrade() {
        // Cloud contexts return before any read or write, so no default config is created there.
        if (configuration.isCloud()) {
            LOG.debug("Skipping migration in cloud context.");
            return;
        }
        final Optional<ArchiveConfig> config = archiveConfigProvider.getArchiveConfig();

        // Returning on a present config keeps upgrade repeatable: a rerun never overwrites an
        // existing archive config.
        if (config.isPresent()) {
            LOG.debug("Found archive config, no migration necessary.");
            return;
        }

        try {
            // With no stored config, provider.get() is taken as the default value; it is converted
            // to ArchiveConfigDTO because the DTO is what gets written to cluster config.
            final ArchiveConfig defaultConfig = archiveConfigProvider.get();
            final ArchiveConfig.Converter converter = new ArchiveConfig.Converter();
            final ArchiveConfigDTO archiveConfigDTO = converter.toDto(defaultConfig);

            clusterConfigService.write(archiveConfigDTO);
            LOG.debug("Create default archive configuration: {}", archiveConfigDTO);
        } catch (Exception e) {
            LOG.error("Unable to write default archive configuration", e);
        }
    }
}
