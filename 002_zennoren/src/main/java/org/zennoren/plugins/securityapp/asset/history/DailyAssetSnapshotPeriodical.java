/*
 * Periodic job that copies every stored asset into the asset history as a SNAPSHOT entry from
 * SNAPSHOT_PERIODICAL. It runs on the master node, starts at once and repeats every configured
 * snapshot interval. Each run stops early when the Security license is not valid. Otherwise it
 * makes sure the history index set and stream exist, then streams all assets from DBAssetService
 * into IndexedAssetHistoryService.batchIndex.
 */
package org.zennoren.plugins.securityapp.asset.history;

import com.github.joschi.jadconfig.util.Duration;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.stream.Stream;

import org.graylog2.plugin.periodical.Periodical;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.asset.AssetConfiguration;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a snapshot of every asset into the asset history once per snapshot interval (a day by
 * default), so the history shows each asset's state on every day even when nothing changed. The
 * history index set and stream are set up first; without a Security license nothing is written.
 */
public class DailyAssetSnapshotPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(DailyAssetSnapshotPeriodical.class);

    private final DBAssetService dbAssetService;
    private final IndexedAssetHistoryService indexedAssetHistoryService;
    private final HistoryIndexStreamCreator historyIndexStreamCreator;
    private final SecurityLicenseChecker licenseChecker;
    /**
     * Bound from the ASSET_HISTORY_SNAPSHOT_INTERVAL setting; getPeriodSeconds derives the gap
     * between runs from it.
     */
    private final Duration snapshotInterval;

    @Inject
    public DailyAssetSnapshotPeriodical(DBAssetService dbAssetService,
                                        IndexedAssetHistoryService indexedAssetHistoryService,
                                        HistoryIndexStreamCreator historyIndexStreamCreator,
                                        SecurityLicenseChecker licenseChecker,
                                        @Named(AssetConfiguration.ASSET_HISTORY_SNAPSHOT_INTERVAL) Duration snapshotInterval) {
        this.dbAssetService = dbAssetService;
        this.indexedAssetHistoryService = indexedAssetHistoryService;
        this.historyIndexStreamCreator = historyIndexStreamCreator;
        this.licenseChecker = licenseChecker;
        this.snapshotInterval = snapshotInterval;
    }

    @Override
    public void doRun() {
        // Checked before ensureExists, so without a valid license no history index set or stream
        // is created either.
        if (!licenseChecker.hasValidLicense()) {
            LOG.debug("Skipping Asset History snapshots due to missing Security License.");
            return;
        }
        // Must run before batchIndex so the snapshot documents have an index set and stream to go
        // to.
        historyIndexStreamCreator.ensureExists();
        LOG.debug("Writing Asset History snapshots.");
        final Stream<AssetDto> assets = dbAssetService.streamAll();
        // batchIndex closes the stream.
        indexedAssetHistoryService.batchIndex(assets, HistoryAction.SNAPSHOT, HistorySource.SNAPSHOT_PERIODICAL);
    }

    @Override
    public boolean runsForever() {
        // Not a long-running loop: the scheduler calls doRun once per period.
        return false;
    }

    @Override
    public boolean stopOnGracefulShutdown() {
        return true;
    }

    @Override
    public boolean masterOnly() {
        // Together with startOnThisNode, the job is started on the master node only, so each
        // interval writes one snapshot per asset rather than one per node.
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
        // The first snapshot is written as soon as the periodical starts, not after one interval.
        return 0;
    }

    @Override
    public int getPeriodSeconds() {
        // The interval is converted to whole seconds, so a one-day interval gives 86400.
        // toIntExact throws ArithmeticException for intervals past Integer.MAX_VALUE seconds,
        // about 68 years, rather than wrapping to a negative period.
        return Math.toIntExact(snapshotInterval.toSeconds());
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
