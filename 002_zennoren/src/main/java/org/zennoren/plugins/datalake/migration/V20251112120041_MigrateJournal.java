/*
 * Carries data lake journal contents from an older sibling directory into the journal directory in
 * use. Both directories are resolved from the parent of the configured journal directory. The
 * migration runs on every node and keeps no completion record; the old directory's existence alone
 * decides whether there is work. If the injected current journal is empty, the new directory is
 * deleted and the old one moved into its place. Otherwise the old directory is opened as a
 * temporary LocalKafkaJournal, drained into the current journal in batches, stopped, and deleted.
 * Failures are logged and never propagate out of upgrade.
 */
package org.zennoren.plugins.datalake.migration;

import com.codahale.metrics.MetricRegistry;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.FileUtils;
import org.zennoren.plugins.datalake.DataLakeJournal;
import org.zennoren.plugins.datalake.output.DataLakeJournalConfig;
import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationType;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.shared.journal.Journal;
import org.graylog2.shared.journal.LocalKafkaJournal;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20251112120041_MigrateJournal extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20251112120041_MigrateJournal.class);
    /**
     * Passed to JournalMigrator.migrate as the number of entries per batch.
     */
    public static final int BATCH_SIZE = 1000;

    private final DataLakeJournalConfig journalConfig;
    private final ScheduledExecutorService scheduler;
    private final ServerStatus serverStatus;
    private final LocalMetricRegistry localMetricRegistry;

    /**
     * The live journal that receives copied entries; its offsets also decide whether the fast
     * rename path is taken.
     */
    private final Journal currentDataLakeJournal;

    /**
     * Both names resolve against the same parent, e.g. a configured <parent>/data-lake-journal
     * gives an old directory of <parent>/data-warehouse-journal.
     */
    private static final String oldJournalDirName = "data-warehouse-journal";
    private static final String newJournalDirName = "data-lake-journal";

    @Inject
    public V20251112120041_MigrateJournal(@DataLakeJournal Journal dataLakeJournal,
                                          DataLakeJournalConfig journalConfig,
                                          @Named("scheduler") ScheduledExecutorService scheduler,
                                          ServerStatus serverStatus,
                                          MetricRegistry metricRegistry) {
        this.currentDataLakeJournal = dataLakeJournal;
        this.journalConfig = journalConfig;
        this.scheduler = scheduler;
        this.serverStatus = serverStatus;
        // The temporary source journal reports metrics into this local registry. Registering it
        // under a fixed name means a second instance against the same MetricRegistry fails, since
        // that registry rejects duplicate names.
        this.localMetricRegistry = new LocalMetricRegistry();
        metricRegistry.register(MetricRegistry.name("org.zennoren.plugins.datawarehouse.output.migration"), localMetricRegistry);
    }


    @Override
    public MigrationType migrationType() {
        // Each node keeps its own journal files on local disk, so the move must happen on each of
        // them.
        return MigrationType.ENFORCED_ON_ALL_NODES;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-11-12T12:00:41Z");
    }

    @Override
    public void upgrade() {
        // We use the parent of the configured journal directory to set the target directories
        Path configuredJournalDir = journalConfig.getJournalDirectory();
        if (configuredJournalDir == null) {
            LOG.debug("Journal directory from config is null. Exiting migration early.");
            return;
        }

        Path parent = configuredJournalDir.getParent();
        // getParent returns null for a root path or a single-element relative path, leaving
        // nowhere to resolve siblings.
        if (parent == null) {
            LOG.debug("Cannot determine parent of journal directory {}. Exiting migration early.", configuredJournalDir);
            return;
        }

        Path newDir = parent.resolve(newJournalDirName);
        Path oldDir = parent.resolve(oldJournalDirName);

        // Both successful paths remove the old directory, so its absence is what keeps reruns from
        // repeating work.
        if (!Files.exists(oldDir)) {
            LOG.debug("Old data lake journal directory {} does not exist. Assuming already upgraded (new dir: {}).", oldDir, newDir);
            return;
        }

        // Special-case: empty journals can be instantly renamed
        boolean isEmptyJournal = this.currentDataLakeJournal.getNextReadOffset() == 0 &&
                this.currentDataLakeJournal.getCommittedOffset() == Long.MIN_VALUE;

        if (isEmptyJournal) {
            try {
                LOG.info("Deleting empty data lake journal directory {} before renaming old journal directory.", newDir);
                // moveDirectory refuses an existing destination, so the new directory has to be
                // gone first.
                FileUtils.deleteDirectory(newDir.toFile());

                LOG.info("Renaming old journal directory {} to {}", oldDir, newDir);
                FileUtils.moveDirectory(oldDir.toFile(), newDir.toFile());
            } catch (IOException e) {
                // Only logged; the old directory stays, so the next start tries again.
                LOG.error("Failed to rename {} to {}", oldDir, newDir, e);
            }

            return;
        }

        // The following code will read all old journal entries and copy them over to the new data lake journal directory
        LOG.info("Migrating datalake journal entries from {} to {}", oldDir, newDir);

        try {
            // The source uses the same segment, retention and flush settings as the current
            // journal config.
            final LocalKafkaJournal source = createJournal(oldDir);
            final long copied;
            try {
                // The source must be running before it is read. The finally block stops it even if
                // migrate throws, waiting until it has terminated.
                source.startAsync().awaitRunning();
                copied = JournalMigrator.migrate(source, currentDataLakeJournal, BATCH_SIZE);
            } finally {
                source.stopAsync().awaitTerminated();
            }
            LOG.info("Copied {} data lake journal entries from old to new directory.", copied);

            // After successful migration we delete the old content of the old journal directory
            FileUtils.deleteDirectory(oldDir.toFile());
            LOG.info("Deleted old data lake journal directory {}", oldDir);
        } catch (Exception e) {
            // Catching Exception keeps a failed journal migration from stopping startup; the cause
            // is only logged.
            LOG.error("Migration failed from {} to {}: {}", oldDir, newDir, e.getMessage(), e);
        }
    }

    /**
     * Convert a Java Duration to Joda Time Duration
     *
     * @param javaDuration The Java standard library Duration to convert
     * @return A Joda Time Duration with the same time period
     */
    private Duration convertToJodaDuration(java.time.Duration javaDuration) {
        // toMillis drops any sub-millisecond part, so e.g. 1.5 ms becomes 1 ms.
        return new Duration(javaDuration.toMillis());
    }

    /**
     * Opens a journal in the given directory, converting the three java.time durations from config
     * to Joda durations for LocalKafkaJournal.
     */
    private LocalKafkaJournal createJournal(Path dir) {
        return new LocalKafkaJournal(
                dir,
                scheduler,
                journalConfig.getSegmentSize(),
                convertToJodaDuration(journalConfig.getSegmentAge()),
                journalConfig.getRetentionSize(),
                convertToJodaDuration(journalConfig.getRetentionAge()),
                journalConfig.getFlushInterval(),
                convertToJodaDuration(journalConfig.getFlushAge()),
                -1, // Allow offset checkpoint to be flushed upon their arrival in the journal
                localMetricRegistry,
                serverStatus, "journal"
        );
    }
}
