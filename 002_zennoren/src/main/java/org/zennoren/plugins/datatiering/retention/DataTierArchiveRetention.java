/*
 * Applies time-based retention to an index set. It hands the index lifetime config to the shared
 * time-based executor, along with this class's canonical name as the identifying string. Whichever
 * index names the executor selects are passed to archive retention with the DELETE action.
 */
package org.zennoren.plugins.datatiering.retention;

import jakarta.inject.Inject;

import java.util.List;

import org.zennoren.plugins.archive.indexer.retention.ArchiveRetention;
import org.zennoren.plugins.archive.job.IndexAction;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.retention.executors.TimeBasedRetentionExecutor;
import org.graylog2.indexer.rotation.tso.IndexLifetimeConfig;

public class DataTierArchiveRetention {
    private final TimeBasedRetentionExecutor timeBasedRetentionExecutor;
    private final ArchiveRetention archiveRetention;

    @Inject
    public DataTierArchiveRetention(TimeBasedRetentionExecutor timeBasedRetentionExecutor,
                                    ArchiveRetention archiveRetention) {
        this.timeBasedRetentionExecutor = timeBasedRetentionExecutor;
        this.archiveRetention = archiveRetention;
    }

    public void retain(final IndexSet indexSet, IndexLifetimeConfig config) {
        timeBasedRetentionExecutor.retain(indexSet, config, this::retain, getClass().getCanonicalName());
    }

    /**
     * Matches the callback shape the executor expects. The index set argument is not needed,
     * because archive retention works from the index names alone.
     */
    private void retain(List<String> indexNames, IndexSet ignored) {
        this.archiveRetention.retain(indexNames, IndexAction.DELETE);
    }
}
