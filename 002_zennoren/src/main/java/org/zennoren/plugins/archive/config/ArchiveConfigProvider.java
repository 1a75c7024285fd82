/*
 * Resolves the current archive configuration from cluster config storage, upgrading older stored
 * forms along the way. getArchiveConfig probes stored entries from the newest DTO version down to
 * the legacy stored ArchiveConfig and returns the first hit. Any hit other than V4 is rewritten as
 * a V4 DTO and its old entry removed, so later calls stop at the first probe. When nothing is
 * stored, get() falls back to a default built from the node's data directory, the injected default
 * retention and the fresh-installation flag, and that default is not written back.
 */
package org.zennoren.plugins.archive.config;

import com.github.joschi.jadconfig.util.Duration;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTO;
import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV1;
import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV2;
import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV3;
import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV4;
import org.graylog2.Configuration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveConfigProvider implements Provider<ArchiveConfig> {

    private static final Logger LOG = LoggerFactory.getLogger(ArchiveConfigProvider.class);

    public static final String ARCHIVES_PATH = "/archives";

    private final ClusterConfigService clusterConfigService;
    private final Configuration configuration;
    /**
     * Seeds parallelizeArchiveCreation in the default config only. Stored configs keep their own
     * value.
     */
    private final boolean isFreshInstallation;
    private final ArchiveConfig.Converter converter;
    private final Duration defaultRetentionTime;
    /**
     * Not applied to any config built here. It is only exposed, in days, through
     * getMaxRetentionTimeInDays.
     */
    private final Duration maxRetentionTime;

    @Inject
    public ArchiveConfigProvider(Configuration configuration,
                                 ClusterConfigService clusterConfigService,
                                 @Named("default_archive_retention_time") Duration defaultRetentionTime,
                                 @Named("max_archive_retention_time") Duration maxRetentionTime,
                                 @Named("isFreshInstallation") boolean isFreshInstallation) {
        this.clusterConfigService = clusterConfigService;
        this.isFreshInstallation = isFreshInstallation;
        this.converter = new ArchiveConfig.Converter();
        this.configuration = configuration;
        this.defaultRetentionTime = defaultRetentionTime;
        this.maxRetentionTime = maxRetentionTime;
    }

    /**
     * orElse evaluates its argument eagerly, so the default config is built on every call, even
     * when a stored one is returned. An exception from createDefaultConf therefore surfaces here
     * in either case.
     */
    @Override
    public ArchiveConfig get() {
        return getArchiveConfig().orElse(createDefaultConf());
    }

    /**
     * Retention is converted to days. toIntExact throws ArithmeticException if the day count
     * exceeds the int range, as it does in getMaxRetentionTimeInDays.
     */
    private ArchiveConfig createDefaultConf() {
        return ArchiveConfig.builder()
                .archivePath(getDefaultArchivePath())
                .parallelizeArchiveCreation(isFreshInstallation)
                .retentionTime(Math.toIntExact(defaultRetentionTime.toDays()))
                .build();
    }

    @NotNull
    public Optional<ArchiveConfig> getArchiveConfig() {
        // Newest first: once a V4 entry exists, the older entries are never read again.
        Optional<ArchiveConfig> configV4 = getVersion(ArchiveConfigDTOV4.class);
        if (configV4.isPresent()) {
            return configV4;
        }

        Optional<ArchiveConfig> configV3 = getVersion(ArchiveConfigDTOV3.class);
        if (configV3.isPresent()) {
            //upgrade to new version!
            migrateConfig(configV3.get(), ArchiveConfigDTOV3.class);
            return configV3;
        }

        Optional<ArchiveConfig> configV2 = getVersion(ArchiveConfigDTOV2.class);
        if (configV2.isPresent()) {
            //upgrade to new version!
            migrateConfig(configV2.get(), ArchiveConfigDTOV2.class);
            return configV2;
        }

        Optional<ArchiveConfig> configV1 = getVersion(ArchiveConfigDTOV1.class);
        if (configV1.isPresent()) {
            //upgrade to new version!
            migrateConfig(configV1.get(), ArchiveConfigDTOV1.class);
            return configV1;
        }

        // Legacy entry stored as ArchiveConfig itself rather than as a DTO. ArchiveConfig.class
        // also serves as the key to remove after migration.
        Optional<ArchiveConfig> oldConfig = getOldConfig();
        if (oldConfig.isPresent()) {
            //upgrade to new version!
            migrateConfig(oldConfig.get(), ArchiveConfig.class);
            return oldConfig;
        }

        // Empty means no stored config in any form, and get() then supplies the unsaved default.
        return Optional.empty();
    }

    public String getDefaultArchivePath() {
        // Plain string concatenation, e.g. a data directory of "data" gives "data/archives".
        return configuration.getDataDir().toString() + ARCHIVES_PATH;
    }

    public int getMaxRetentionTimeInDays() {
        return Math.toIntExact(maxRetentionTime.toDays());
    }

    private Optional<ArchiveConfig> getVersion(Class<? extends ArchiveConfigDTO> dtoClass) {
        // The entry is looked up by the DTO class's canonical name and read as the base type, and
        // the converter's switch then dispatches on the actual runtime type. Null means no entry
        // under that name.
        ArchiveConfigDTO dto = clusterConfigService.get(dtoClass.getCanonicalName(), ArchiveConfigDTO.class);
        return dto != null ? Optional.of(converter.fromDto(dto)) : Optional.empty();
    }

    private Optional<ArchiveConfig> getOldConfig() {
        ArchiveConfig oldConfig = clusterConfigService.get(ArchiveConfig.class);
        return oldConfig != null ? Optional.of(oldConfig) : Optional.empty();
    }

    /**
     * The new V4 DTO is written before the old entry is removed. If removal fails, the next call
     * finds V4 first and does not migrate again, whereas removing first could lose the config if
     * the write then failed.
     */
    private void migrateConfig(ArchiveConfig oldConfig, Class<?> configClass) {
        var newDto = converter.toDto(oldConfig);
        LOG.info("Converting old \"{}\" database object to new ArchiveConfigDTO object. (old={} new={})",
                oldConfig.getClass().getSimpleName(), oldConfig, newDto);
        clusterConfigService.write(newDto);
        LOG.info("Removing old ArchiveConfig object from database");
        clusterConfigService.remove(configClass);
    }

}
