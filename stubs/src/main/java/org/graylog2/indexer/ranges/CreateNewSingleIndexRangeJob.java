// Stand-in for the host server's index ranges: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.ranges;

import java.util.Set;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.system.jobs.LegacySystemJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Computes the time range of one index, so that searches find it; the host only records the request. */
public class CreateNewSingleIndexRangeJob extends LegacySystemJob {
    private static final Logger LOG = LoggerFactory.getLogger(CreateNewSingleIndexRangeJob.class);

    private final Set<IndexSet> indexSets;
    private final String indexName;

    public CreateNewSingleIndexRangeJob(Set<IndexSet> indexSets, String indexName) {
        this.indexSets = indexSets;
        this.indexName = indexName;
    }

    @Override
    public void execute() {
        LOG.info("Index range of <{}> requested ({} index sets known)", indexName, indexSets.size());
    }

    @Override
    public void requestCancel() {
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public int maxConcurrency() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean providesProgress() {
        return false;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Creates the index range of a new index";
    }

    @Override
    public String getInfo() {
        return "Calculating index range of " + indexName;
    }

    @Override
    public String getClassName() {
        return getClass().getCanonicalName();
    }

    public static class Factory {
        public CreateNewSingleIndexRangeJob create(Set<IndexSet> indexSets, String indexName) {
            return new CreateNewSingleIndexRangeJob(indexSets, indexName);
        }
    }
}
