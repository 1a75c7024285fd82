package org.zennoren.plugins.enterprise.es7.securityapp.metrics;

import java.util.Set;

import org.zennoren.plugins.securityapp.metrics.SecurityAppMetric;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;
import org.graylog2.indexer.messages.IndexingResults;

/**
 * Security App Metrics are not supported on Elasticsearch 7.x/OpenSearch 1.x. Indexing SA Metrics documents will
 * always fail with {@link UnsupportedOperationException}.
 */
public class SecurityAppMetricsIndexerNoopES7 implements SecurityAppMetricsIndexer {
    @Override
    public IndexingResults index(String index, Set<SecurityAppMetric> documents) {
        // Throws even for an empty document set and never reads the index name, so callers on this
        // backend never get IndexingResults.
        throw new UnsupportedOperationException("Security App Metrics are not supported on Elasticsearch 7.x/OpenSearch 1.x.");
    }
}
