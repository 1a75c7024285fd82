package org.zennoren.plugins.datatiering.hotwarm;

import com.google.inject.Provider;

import jakarta.inject.Inject;

import java.util.List;

import org.zennoren.plugins.datatiering.SearchableSnapshot;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.datatiering.retention.DataTierArchiveRetention;
import org.zennoren.plugins.datatiering.rollover.RolloverService;
import org.graylog2.datatiering.DataTieringOrchestrator;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.retention.executors.TimeBasedRetentionExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs hot-warm tiering for an index set: first the rollover of due hot indices to the warm tier,
 * then the retention of indices past their lifetime, archived before deletion when the config asks
 * for it. Index sets with another tiering are left alone. The archiving is only set up for index
 * sets that archive.
 */
public class HotWarmDataTieringOrchestrator implements DataTieringOrchestrator {
    private static final Logger LOG = LoggerFactory.getLogger(HotWarmDataTieringOrchestrator.class);

    private final RolloverService rolloverService;
    private final Provider<DataTierArchiveRetention> dataTierArchiveRetention;
    private final TimeBasedRetentionExecutor timeBasedRetentionExecutor;
    private final SnapshotsAdapter snapshotsAdapter;
    private final Indices indices;

    @Inject
    public HotWarmDataTieringOrchestrator(RolloverService rolloverService,
                                          Provider<DataTierArchiveRetention> dataTierArchiveRetention,
                                          TimeBasedRetentionExecutor timeBasedRetentionExecutor,
                                          SnapshotsAdapter snapshotsAdapter,
                                          Indices indices) {
        this.rolloverService = rolloverService;
        this.dataTierArchiveRetention = dataTierArchiveRetention;
        this.timeBasedRetentionExecutor = timeBasedRetentionExecutor;
        this.snapshotsAdapter = snapshotsAdapter;
        this.indices = indices;
    }

    @Override
    public void retain(IndexSet indexSet) {
        if (!(indexSet.getConfig().dataTieringConfig() instanceof HotWarmDataTieringConfig config)) {
            return;
        }
        rolloverService.rollover(indexSet, config);
        if (config.archiveBeforeDeletion()) {
            dataTierArchiveRetention.get().retain(indexSet, config);
        } else {
            timeBasedRetentionExecutor.retain(indexSet, config, this::delete, getClass().getCanonicalName());
        }
    }

    /**
     * A warm index goes together with the snapshot it was mounted from.
     */
    private void delete(List<String> indexNames, IndexSet indexSet) {
        for (String indexName : indexNames) {
            final List<SearchableSnapshot> snapshots = config(indexSet).warmTierEnabled()
                    ? snapshotsAdapter.getSearchableSnapshots(indexName) : List.of();
            LOG.info("Deleting index <{}> of index set <{}> past its lifetime", indexName, indexSet.getIndexPrefix());
            indices.delete(indexName);
            snapshots.forEach(s -> snapshotsAdapter.deleteSnapshot(s.repository(), s.snapshotName()));
        }
    }

    private static HotWarmDataTieringConfig config(IndexSet indexSet) {
        return (HotWarmDataTieringConfig) indexSet.getConfig().dataTieringConfig();
    }
}
