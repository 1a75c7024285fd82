/*
 * Routes security app metrics to one of two data streams whose names come from named settings
 * injected at construction; each method hands the set to the indexer with a fixed target and
 * returns the indexer's results.
 */
package org.zennoren.plugins.securityapp.metrics;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Set;

import org.graylog2.indexer.messages.IndexingResults;

/**
 * Writes investigation metrics to the investigations metrics data stream and security event
 * metrics to the events metrics data stream, both named by settings.
 */
public class SecurityAppMetricsIndexService {
    private final SecurityAppMetricsIndexer indexer;
    private final String investigationsDataStreamName;
    private final String eventsDataStreamName;

    @Inject
    public SecurityAppMetricsIndexService(SecurityAppMetricsIndexer indexer,
                                          @Named("security_app_investigations_metrics_datastream_name") String investigationsDataStreamName,
                                          @Named("security_app_events_metrics_datastream_name") String eventsDataStreamName) {
        this.indexer = indexer;
        this.investigationsDataStreamName = investigationsDataStreamName;
        this.eventsDataStreamName = eventsDataStreamName;
    }

    public IndexingResults indexInvestigationsMetrics(Set<? extends SecurityAppMetric> metrics) {
        // Set.copyOf turns the wildcard-typed set into the Set<SecurityAppMetric> the indexer
        // takes; it throws NullPointerException on a null set or a null element.
        return indexer.index(investigationsDataStreamName, Set.copyOf(metrics));
    }

    public IndexingResults indexSecurityEventsMetrics(Set<? extends SecurityAppMetric> metrics) {
        return indexer.index(eventsDataStreamName, Set.copyOf(metrics));
    }
}
