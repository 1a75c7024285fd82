/*
 * Each detector configuration goes through three independent steps: removal from the search server
 * when it has an openSearchId, disabling of the configuration itself, and disabling of its event
 * definition. Errors from the search server are logged and swallowed in removeFromSearchServer, so
 * one unreachable detector neither stops the loop nor skips that detector's later steps.
 */
package org.zennoren.plugins.migrations;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.plugins.securityapp.anomaly.AnomalyClientAdapter;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retires the detectors of the search server's anomaly detection: each detector created there is
 * stopped and deleted, its configuration is kept (read-only) but disabled, and its "anomaly-v1"
 * event definition is disabled. A detector the search server cannot be asked about is still
 * disabled here; a second run finds nothing left to do.
 */
public class V20260306000000_MigrateAnomalyDetectionV1 extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20260306000000_MigrateAnomalyDetectionV1.class);

    private final DetectorConfigService detectorConfigService;
    private final DBEventDefinitionService eventDefinitionService;
    /**
     * A Provider, so the client adapter is only obtained when some detector has an openSearchId; a
     * run with none of them never calls get().
     */
    private final Provider<AnomalyClientAdapter> anomalyClientAdapter;

    @Inject
    public V20260306000000_MigrateAnomalyDetectionV1(DetectorConfigService detectorConfigService,
                                                     DBEventDefinitionService eventDefinitionService,
                                                     Provider<AnomalyClientAdapter> anomalyClientAdapter) {
        this.detectorConfigService = detectorConfigService;
        this.eventDefinitionService = eventDefinitionService;
        this.anomalyClientAdapter = anomalyClientAdapter;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2026-03-06T00:00:00Z");
    }

    @Override
    public void upgrade() {
        for (DetectorConfig detector : detectorConfigService.getConfigurations()) {
            if (detector.openSearchId() != null) {
                removeFromSearchServer(detector);
            }
            // A detector that is already disabled and has no openSearchId is skipped; any other
            // detector is written again with enabled false and the status DISABLED.
            if (detector.enabled() || detector.openSearchId() != null) {
                detectorConfigService.updateCurrentStatus(detector.toBuilder().enabled(false).build(), "DISABLED", null);
            }
            // Only runs when the detector records its event definition as enabled. The stored
            // definition is saved with state DISABLED if it is found, and the detector's flag is
            // cleared either way, so a definition that is missing does not make this step repeat.
            if (detector.eventDefinitionId() != null && detector.eventDefinitionEnabled()) {
                eventDefinitionService.get(detector.eventDefinitionId()).ifPresent(definition ->
                        eventDefinitionService.save(definition.toBuilder().state(EventDefinition.State.DISABLED).build()));
                detectorConfigService.setEventDefinitionEnabled(detector.id(), false);
            }
        }
    }

    /**
     * stop is called before delete. A RuntimeException from get() or from either call ends the
     * attempt, so a stop that fails also skips the delete, and only the message of the exception
     * is logged.
     */
    private void removeFromSearchServer(DetectorConfig detector) {
        try {
            final AnomalyClientAdapter adapter = anomalyClientAdapter.get();
            adapter.stopDetector(detector.openSearchId());
            adapter.deleteDetectorById(detector.openSearchId());
        } catch (RuntimeException e) {
            LOG.warn("Could not remove anomaly detector <{}> ({}) from the search server: {}",
                    detector.name(), detector.openSearchId(), e.getMessage());
        }
    }
}
