package org.zennoren.plugins.traffic;

import java.util.List;

import org.zennoren.events.processor.EventDefinitionDto;

/**
 * The predefined event definitions a user can start from to be alerted about the license traffic:
 * the remaining drawdown traffic passing a warning threshold, and the licensed traffic being
 * exceeded.
 */
public final class TrafficEventDefinitionUtil {
    public static final String TITLE_TRAFFIC_THRESHOLD = "License traffic threshold reached";
    public static final String TITLE_TRAFFIC_EXCEEDED = "License traffic limit exceeded";

    private TrafficEventDefinitionUtil() {
    }

    public static List<EventDefinitionDto> getAvailable() {
        return List.of(
                EventDefinitionDto.builder()
                        .title(TITLE_TRAFFIC_THRESHOLD)
                        .description("The remaining provisioned traffic of the license fell below one of the warning thresholds (30%, 20%, 10%, 5%).")
                        .priority(2)
                        .alert(true)
                        .build(),
                EventDefinitionDto.builder()
                        .title(TITLE_TRAFFIC_EXCEEDED)
                        .description("The traffic of the cluster exceeded the licensed traffic; the license is no longer valid.")
                        .priority(3)
                        .alert(true)
                        .build()
        );
    }
}
