package org.zennoren.plugins.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.securityapp.anomaly.AnomalyEventDefinitionDtoFactory;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;

/**
 * Gives every anomaly detector that has no event definition yet its own one, enabled when the
 * detector is enabled, and links the detector to it. Detectors that have one are left alone, so a
 * second run changes nothing.
 */
public class V20230525141700_CreateDetectorEventDefinitions extends Migration {
    private final DetectorConfigService detectorConfigService;
    private final DBEventDefinitionService eventDefinitionService;

    @Inject
    public V20230525141700_CreateDetectorEventDefinitions(DetectorConfigService detectorConfigService,
                                                          DBEventDefinitionService eventDefinitionService) {
        this.detectorConfigService = detectorConfigService;
        this.eventDefinitionService = eventDefinitionService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-05-25T14:17:00Z");
    }

    @Override
    public void upgrade() {
        for (DetectorConfig detector : detectorConfigService.getConfigurations()) {
            if (detector.eventDefinitionId() != null) {
                continue;
            }
            final EventDefinition.State state = detector.enabled() ? EventDefinition.State.ENABLED : EventDefinition.State.DISABLED;
            final EventDefinitionDto eventDefinition = eventDefinitionService.save(AnomalyEventDefinitionDtoFactory.create(detector, state));
            detectorConfigService.setAndEnableEventDefinitionId(detector.id(), eventDefinition.id(), detector.enabled());
        }
    }
}
