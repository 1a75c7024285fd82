/*
 * Checks retention once per configured interval, starting 60 seconds after startup, and ends a run
 * at once while no Data Lake backend is active. A run walks every archiving configuration,
 * resolves its retention with retentionOf, and subtracts that from a single now to get a cut-off.
 * It then asks the catalog for the stream's oldest record. Matching streams collect in a map keyed
 * by cut-off, and each bucket goes to scheduleArchiveDeletions only after the loop. So all
 * configuration and catalog reads happen before any deletion is scheduled.
 */
package org.zennoren.plugins.datalake.archive;

import com.google.common.primitives.Ints;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.zennoren.plugins.datalake.CatalogEntry;
import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.DataLakeService;
import org.zennoren.plugins.datalake.DataLakeSystemConfig;
import org.zennoren.plugins.datalake.rest.DataLakeArchivingConfiguration;
import org.zennoren.plugins.datalake.rest.DataLakeConfigurationService;
import org.graylog2.plugin.periodical.Periodical;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes Data Lake data that is older than its retention time. A stream's own retention time
 * wins over the one of the Data Lake configuration, which wins over the server setting
 * data_lake_retention; streams without any keep their data. Deletions run as deletion jobs, one for
 * each cut-off time, and only for streams whose table holds data older than the cut-off.
 */
public class DataLakeRetentionPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeRetentionPeriodical.class);

    private final DataLakeConfigurationService configurationService;
    private final DataLakeCatalogService catalogService;
    private final DataLakeBackendService backendService;
    private final DataLakeService dataLakeService;
    private final DataLakeSystemConfig systemConfig;

    @Inject
    public DataLakeRetentionPeriodical(DataLakeConfigurationService configurationService,
                                       DataLakeCatalogService catalogService,
                                       DataLakeBackendService backendService,
                                       DataLakeService dataLakeService,
                                       DataLakeSystemConfig systemConfig) {
        this.configurationService = configurationService;
        this.catalogService = catalogService;
        this.backendService = backendService;
        this.dataLakeService = dataLakeService;
        this.systemConfig = systemConfig;
    }

    @Override
    public void doRun() {
        final DataLakeConfig config = backendService.getConfig();
        // The run ends here, before any archiving configuration or catalog entry is read.
        if (config.activeBackend() == null) {
            LOG.debug("No active Data Lake backend, skipping retention.");
            return;
        }
        // Taken once for the whole run, so streams with the same retention get exactly the same
        // cut-off and share a bucket. A separate clock reading per stream would give each stream
        // its own job.
        final Instant now = Instant.now();
        // Cut-off time to the streams whose older data goes, so each cut-off needs one job.
        final Map<Instant, List<String>> streamsByCutoff = new TreeMap<>();
        for (DataLakeArchivingConfiguration archivingConfiguration : configurationService.all()) {
            final Duration retention = retentionOf(archivingConfiguration, config);
            if (retention == null) {
                continue;
            }
            // For example, a retention of 30 days at noon gives a cut-off of noon 30 days earlier.
            final Instant cutoff = now.minus(retention);
            // No catalog entry, or one without a table identifier, gives an empty Optional, so the
            // stream is skipped.
            final Optional<Instant> oldest = catalogService.findByStreamId(archivingConfiguration.streamId())
                    .filter(entry -> entry.icebergTableIdentifier() != null)
                    .map(CatalogEntry::minTimestamp);
            // Data exactly at the cut-off is not older than it, so a stream whose oldest record
            // falls on the cut-off is left alone.
            if (oldest.isPresent() && oldest.get().isBefore(cutoff)) {
                streamsByCutoff.computeIfAbsent(cutoff, c -> new ArrayList<>()).add(archivingConfiguration.streamId());
            }
        }
        // The TreeMap hands over cut-offs in ascending order, earliest first.
        streamsByCutoff.forEach((cutoff, streamIds) -> {
            LOG.info("Deleting Data Lake data older than {} of stream(s) {}", cutoff, streamIds);
            dataLakeService.scheduleArchiveDeletions(streamIds, null, cutoff, false, false);
        });
    }

    /**
     * Null when none of the three is set.
     */
    Duration retentionOf(DataLakeArchivingConfiguration archivingConfiguration, DataLakeConfig config) {
        if (archivingConfiguration.retentionTime() != null) {
            return archivingConfiguration.retentionTime();
        }
        return config.retentionTime() != null ? config.retentionTime() : systemConfig.getRetention();
    }

    @Override
    public boolean runsForever() {
        return false;
    }

    @Override
    public boolean stopOnGracefulShutdown() {
        return true;
    }

    @Override
    public boolean masterOnly() {
        return true;
    }

    @Override
    public boolean startOnThisNode() {
        return true;
    }

    @Override
    public boolean isDaemon() {
        return true;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 60;
    }

    @Override
    public int getPeriodSeconds() {
        // The configured interval may be longer than an int of seconds can hold. saturatedCast
        // clamps it to Integer.MAX_VALUE instead of wrapping to a negative period.
        return Ints.saturatedCast(systemConfig.getRetentionInterval().toSeconds());
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
