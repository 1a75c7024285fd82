// Stand-in for the host server's index retention: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.retention.executors;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.rotation.tso.IndexLifetimeConfig;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Retention by index age; used by index sets with time-based rotation, which the host does not run. */
public class TimeBasedRetentionExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(TimeBasedRetentionExecutor.class);

    private final Indices indices;

    @Inject
    public TimeBasedRetentionExecutor(Indices indices) {
        this.indices = indices;
    }

    /** Hands the indices of the set that were closed longer ago than the maximum lifetime to the retain step. */
    public void retain(IndexSet indexSet, IndexLifetimeConfig config, BiConsumer<List<String>, IndexSet> retain, String source) {
        final DateTime cutoff = DateTime.now(DateTimeZone.UTC).minus(config.indexLifetimeMax());
        final List<String> expired = Arrays.stream(indexSet.getManagedIndices())
                .filter(index -> indices.indexClosingDate(index).map(closed -> closed.isBefore(cutoff)).orElse(false))
                .toList();
        if (!expired.isEmpty()) {
            LOG.info("Retention of {} by {}: {}", indexSet.getIndexPrefix(), source, expired);
            retain.accept(expired, indexSet);
        }
    }
}
