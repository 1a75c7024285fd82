package org.zennoren.plugins.securityapp.metrics;

/**
 * Creates a metrics data stream on the search server when it does not exist yet; the search
 * server parts bind the implementation for their version.
 */
public interface MetricsDataStreamCreator {
    void ensureDataStream(String dataStreamName);
}
