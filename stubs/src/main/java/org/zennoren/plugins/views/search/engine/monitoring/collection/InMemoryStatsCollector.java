// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.engine.monitoring.collection;

import jakarta.inject.Singleton;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/** Keeps the statistics of the last 1000 queries in memory. */
@Singleton
public class InMemoryStatsCollector<T> implements StatsCollector<T> {
    private static final int MAX = 1000;
    private final Deque<T> stats = new ArrayDeque<>();

    @Override
    public synchronized void storeStats(T stat) {
        if (stats.size() >= MAX) {
            stats.removeFirst();
        }
        stats.addLast(stat);
    }

    @Override
    public synchronized List<T> getAllStats() {
        return List.copyOf(stats);
    }
}
