package org.zennoren.plugins.securityapp.metrics;

import jakarta.inject.Inject;

import org.graylog2.storage.DetectedSearchVersion;
import org.graylog2.storage.SearchVersion;

/**
 * Security metrics are written to data streams, which the search server supports from OpenSearch
 * 2.0 on (the data node counts as OpenSearch).
 */
public class SecurityMetricsSearchVersionChecker {
    private static final int MIN_OPENSEARCH_MAJOR = 2;

    private final SearchVersion searchVersion;

    @Inject
    public SecurityMetricsSearchVersionChecker(@DetectedSearchVersion SearchVersion searchVersion) {
        this.searchVersion = searchVersion;
    }

    public boolean supportsMetrics() {
        return searchVersion.isOpenSearch() && searchVersion.version().getMajorVersion() >= MIN_OPENSEARCH_MAJOR;
    }
}
