// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.engine.monitoring.collection;

import com.google.inject.ImplementedBy;

import java.util.List;

/** Collects the statistics of the queries run, for the host's search monitoring. */
@ImplementedBy(InMemoryStatsCollector.class)
public interface StatsCollector<T> {
    void storeStats(T stats);

    List<T> getAllStats();
}
