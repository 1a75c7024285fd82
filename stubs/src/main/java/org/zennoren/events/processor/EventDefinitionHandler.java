// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import jakarta.inject.Inject;
import org.graylog2.plugin.database.users.User;

import java.util.Optional;

/**
 * Creates, updates and deletes event definitions and schedules or unschedules their processors. No job
 * trigger is made here: a scheduled definition is stored with the state ENABLED.
 */
public class EventDefinitionHandler {
    private final DBEventDefinitionService dbService;

    @Inject
    public EventDefinitionHandler(DBEventDefinitionService dbService) {
        this.dbService = dbService;
    }

    /** Stores the definition and schedules it. */
    public EventDefinitionDto create(EventDefinitionDto unsavedEventDefinition, Optional<User> user) {
        return dbService.save(unsavedEventDefinition.toBuilder().state(EventDefinition.State.ENABLED).build());
    }

    /** Stores the definition without scheduling it. */
    public EventDefinitionDto createWithoutSchedule(EventDefinitionDto unsavedEventDefinition, Optional<User> user) {
        return dbService.save(unsavedEventDefinition.toBuilder().state(EventDefinition.State.DISABLED).build());
    }

    public EventDefinitionDto update(EventDefinitionDto updatedEventDefinition, boolean schedule) {
        return update(updatedEventDefinition, schedule, true);
    }

    /** Stores the changed definition (it must exist) and schedules it or not. */
    public EventDefinitionDto update(EventDefinitionDto updatedEventDefinition, boolean schedule, boolean checkMutability) {
        dbService.get(updatedEventDefinition.id())
                .orElseThrow(() -> new IllegalArgumentException("Event definition <" + updatedEventDefinition.id() + "> doesn't exist"));
        return dbService.save(updatedEventDefinition.toBuilder()
                .state(schedule ? EventDefinition.State.ENABLED : EventDefinition.State.DISABLED).build());
    }

    public void schedule(String eventDefinitionId) {
        setState(eventDefinitionId, EventDefinition.State.ENABLED);
    }

    public void unschedule(String eventDefinitionId) {
        setState(eventDefinitionId, EventDefinition.State.DISABLED);
    }

    /** Deletes the definition; false when there was none. */
    public boolean delete(String eventDefinitionId) {
        return dbService.delete(eventDefinitionId) > 0;
    }

    private void setState(String eventDefinitionId, EventDefinition.State state) {
        final EventDefinitionDto dto = dbService.get(eventDefinitionId)
                .orElseThrow(() -> new IllegalArgumentException("Event definition <" + eventDefinitionId + "> doesn't exist"));
        dbService.save(dto.toBuilder().state(state).build());
    }
}
