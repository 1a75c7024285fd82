package org.zennoren.plugins.securityapp.metrics;

import java.util.Optional;
import java.util.Set;

import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

/**
 * Writes metric documents to the search server and reads averages back; one implementation per
 * search server version.
 */
public interface SecurityAppMetricsIndexer {
    IndexingResults index(String index, Set<SecurityAppMetric> documents);

    /**
     * The average time to detect of the "time_to_detect" action documents in the range, rounded
     * to whole minutes; empty where the backend cannot tell.
     */
    default Optional<Long> getAvgTimeToDetectInMinutes(String index, TimeRange timeRange) {
        return Optional.empty();
    }

    /**
     * The average time to resolve of the "time_to_resolve" action documents in the range, rounded
     * to whole minutes; empty where the backend cannot tell.
     */
    default Optional<Long> getAvgTimeToResolveInMinutes(String index, TimeRange timeRange) {
        return Optional.empty();
    }
}
