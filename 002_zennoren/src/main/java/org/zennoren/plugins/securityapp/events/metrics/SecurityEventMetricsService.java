package org.zennoren.plugins.securityapp.events.metrics;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetric;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes the metrics of security events (open, first response, close), each at most once per
 * security event.
 */
public class SecurityEventMetricsService {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityEventMetricsService.class);

    private final SecurityAppMetricsIndexService metricsIndexService;
    private final DBSecurityEventService dbSecurityEventService;

    @Inject
    public SecurityEventMetricsService(SecurityAppMetricsIndexService metricsIndexService, DBSecurityEventService dbSecurityEventService) {
        this.metricsIndexService = metricsIndexService;
        this.dbSecurityEventService = dbSecurityEventService;
    }

    public void recordTimeFirstResponse(SecurityEvent event) {
        recordMetric(event, Set.of(new TimeToFirstResponseAction(event)));
    }

    /**
     * Metrics already recorded for the event are dropped. The rest are marked as recorded only when
     * indexing reports no errors, so a failed batch can be indexed again later.
     */
    public void recordMetric(SecurityEvent event, Set<SecurityAppMetric> metrics) {
        final Set<SecurityAppMetric> newMetrics = metrics.stream()
                .filter(m -> !dbSecurityEventService.isMetricRecorded(event.id(), m.metricName()))
                .collect(Collectors.toSet());
        if (newMetrics.isEmpty()) {
            return;
        }
        final var results = metricsIndexService.indexSecurityEventsMetrics(newMetrics);
        if (!results.errors().isEmpty()) {
            LOG.warn("Errors indexing security event metrics: {}", results.errors().stream()
                    .map(e -> e.error().errorMessage()).toList());
        } else {
            newMetrics.forEach(m -> dbSecurityEventService.addMetricRecorded(event.id(), m.metricName()));
        }
    }
}
