/*
 * Makes sure a default archive configuration exists in cluster config, except in cloud
 * deployments. upgrade first asks ArchiveConfigProvider.getArchiveConfig whether a configuration
 * is already stored. Only when none is found does it take the provider's get() value, convert it
 * with ArchiveConfig.Converter and write the resulting DTO through ClusterConfigService. Any
 * exception while building or writing the default is logged and swallowed, so upgrade returns
 * normally either way.
 */
package org.zennoren.plugins.archive.migrations;

import java.time.ZonedDateTime;
import java.util.Optional;

import javax.inject.Inject;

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
        // Parsed from a constant instant in zone Z, so every node gets the same value whatever its
        // local time zone.
        return ZonedDateTime.parse("2017-01-01T00:00:00Z");
    }

    @Override
    public void upgrade() {
        // Cloud deployments return before any configuration is read or written.
        if (configuration.isCloud()) {
            LOG.debug("Skipping migration in cloud context.");
            return;
        }

        // check that archive configuration exists
        final Optional<ArchiveConfig> config = archiveConfigProvider.getArchiveConfig();
        // A stored configuration is left untouched, so running upgrade again changes nothing.
        if (config.isPresent()) {
            LOG.debug("Found archive config, no migration necessary.");
            return;
        }

        try {
            // create default archive configuration
            final ArchiveConfig defaultConfig = archiveConfigProvider.get();
            final ArchiveConfig.Converter converter = new ArchiveConfig.Converter();
            final ArchiveConfigDTO archiveConfigDTO = converter.toDto(defaultConfig);

            // write archive configuration to database
            clusterConfigService.write(archiveConfigDTO);
            LOG.debug("Create default archive configuration: {}", archiveConfigDTO);
        } catch (Exception e) {
            LOG.error("Unable to write default archive configuration", e);
        }
    }

}
