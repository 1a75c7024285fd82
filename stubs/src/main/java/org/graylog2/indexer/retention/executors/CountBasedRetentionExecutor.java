// Stand-in for the host server's index retention: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.retention.executors;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indices.Indices;

/** Hands the oldest indices of a set beyond the maximum count to the strategy's retain step. */
public class CountBasedRetentionExecutor {
    private final Indices indices;

    @Inject
    public CountBasedRetentionExecutor(Indices indices) {
        this.indices = indices;
    }

    public void runRetention(IndexSet indexSet, int maxNumberOfIndices, BiConsumer<List<String>, IndexSet> retain) {
        final Pattern pattern = Pattern.compile(Pattern.quote(indexSet.getIndexPrefix()) + "_\\d+");
        final List<String> sorted = indices.getIndexNames().stream()
                .filter(name -> pattern.matcher(name).matches())
                .sorted(Comparator.comparingLong(name -> Long.parseLong(name.substring(name.lastIndexOf('_') + 1))))
                .toList();
        final int excess = sorted.size() - maxNumberOfIndices;
        if (excess > 0) {
            retain.accept(sorted.subList(0, excess), indexSet);
        }
    }
}
