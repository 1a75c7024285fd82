// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import jakarta.inject.Inject;
import org.joda.time.DateTime;

import java.util.Set;

/** Whether the processors of the event definitions that another processor reads have processed far enough. */
public class EventProcessorDependencyCheck {
    private final DBEventProcessorStateService stateService;

    @Inject
    public EventProcessorDependencyCheck(DBEventProcessorStateService stateService) {
        this.stateService = stateService;
    }

    /** True when every given definition has processed up to the timestamp or beyond it. */
    public boolean canProcessTimerange(DateTime maxTimestamp, Set<String> eventDefinitionIds) {
        return eventDefinitionIds.stream().allMatch(id -> stateService.maxProcessedTimestamp(id)
                .map(processed -> !processed.isBefore(maxTimestamp))
                .orElse(false));
    }
}
