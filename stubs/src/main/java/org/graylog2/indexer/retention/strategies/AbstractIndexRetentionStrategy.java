// Stand-in for the host server's index retention: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.retention.strategies;

import java.util.List;
import java.util.Optional;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.retention.executors.CountBasedRetentionExecutor;
import org.graylog2.indexer.retention.executors.TimeBasedRetentionExecutor;
import org.graylog2.plugin.indexer.retention.RetentionStrategy;

/** Count-based retention: the indices beyond the maximum, oldest first, go to retain(). */
public abstract class AbstractIndexRetentionStrategy implements RetentionStrategy {
    private final CountBasedRetentionExecutor countBasedRetentionExecutor;
    private final TimeBasedRetentionExecutor timeBasedRetentionExecutor;

    protected AbstractIndexRetentionStrategy(CountBasedRetentionExecutor countBasedRetentionExecutor,
                                             TimeBasedRetentionExecutor timeBasedRetentionExecutor) {
        this.countBasedRetentionExecutor = countBasedRetentionExecutor;
        this.timeBasedRetentionExecutor = timeBasedRetentionExecutor;
    }

    protected abstract Optional<Integer> getMaxNumberOfIndices(IndexSet indexSet);

    protected abstract void retain(List<String> indexNames, IndexSet indexSet);

    @Override
    public void retain(IndexSet indexSet) {
        getMaxNumberOfIndices(indexSet).ifPresent(max -> countBasedRetentionExecutor.runRetention(indexSet, max, this::retain));
    }
}
