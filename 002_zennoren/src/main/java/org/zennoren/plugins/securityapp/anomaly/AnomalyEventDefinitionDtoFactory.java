/*
 * Builds the event definition for one detector from its configuration, using the state the caller
 * passes in.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.google.common.collect.ImmutableList;

import org.zennoren.events.notifications.EventNotificationSettings;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.processor.AnomalyEventProcessorConfig;

public class AnomalyEventDefinitionDtoFactory {

    public static EventDefinitionDto create(DetectorConfig detectorConfig, EventDefinition.State state) {
        // Only the title, the remediation steps and the detector id come from the config;
        // everything else is fixed: scope, description, priority 2, no alerting, an empty key
        // spec, no notifications, and zero grace period and backlog.
        return EventDefinitionDto.builder()
                .scope("GRAYLOG_SECURITY_EVENT")
                .title(detectorConfig.title())
                .description("System generated anomaly detector event definition.")
                .remediationSteps(detectorConfig.remediationSteps())
                .config(AnomalyEventProcessorConfig
                        .builder()
                        .detectorId(detectorConfig.id())
                        .build())
                .alert(false)
                .priority(2)
                .keySpec(ImmutableList.of())
                .notificationSettings(EventNotificationSettings.builder().gracePeriodMs(0L).backlogSize(0L).build())
                .notifications(ImmutableList.of())
                .state(state)
                .build();
    }

}
