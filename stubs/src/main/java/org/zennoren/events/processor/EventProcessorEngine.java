// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import org.bson.types.ObjectId;
import org.graylog2.plugin.PluginModule;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventWithContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the event processor of an event definition, chosen by the type of its config, for one set of
 * parameters, and gives the events it made (the host's event storage and notifications are not here).
 */
public class EventProcessorEngine {
    private final Map<String, EventProcessor.Factory<? extends EventProcessor>> factories;

    @Inject
    public EventProcessorEngine(@Named(PluginModule.EVENT_PROCESSOR_FACTORIES) Map<String, EventProcessor.Factory<? extends EventProcessor>> factories) {
        this.factories = factories;
    }

    public List<EventWithContext> execute(EventDefinition eventDefinition, EventProcessorParameters parameters) throws EventProcessorException {
        final String type = eventDefinition.config().type();
        final EventProcessor.Factory<? extends EventProcessor> factory = factories.get(type);
        if (factory == null) {
            throw new EventProcessorException("No event processor of type <" + type + "> registered", true, eventDefinition);
        }
        final EventFactory eventFactory = (definition, eventTime, message) ->
                new Event(new ObjectId().toHexString(), definition.config().type(), definition.id(), eventTime, message);
        final List<EventWithContext> events = new ArrayList<>();
        factory.create(eventDefinition).createEvents(eventFactory, parameters, events::addAll);
        return modify(events, eventDefinition);
    }

    private java.util.Set<org.zennoren.events.processor.modifier.EventModifier> eventModifiers = java.util.Set.of();

    /** The event modifiers that plug-ins registered; each runs on every event before it is given out. */
    @Inject
    public void setEventModifiers(java.util.Set<org.zennoren.events.processor.modifier.EventModifier> eventModifiers) {
        this.eventModifiers = eventModifiers;
    }

    /** An event whose modifier fails is kept only when the failure says the event may still be stored. */
    private List<EventWithContext> modify(List<EventWithContext> events, EventDefinition eventDefinition) {
        final List<EventWithContext> kept = new ArrayList<>();
        for (EventWithContext event : events) {
            boolean keep = true;
            for (org.zennoren.events.processor.modifier.EventModifier modifier : eventModifiers) {
                try {
                    modifier.accept(event, eventDefinition);
                } catch (org.zennoren.events.processor.modifier.EventModifierException e) {
                    org.slf4j.LoggerFactory.getLogger(EventProcessorEngine.class)
                            .warn("Event modifier <{}> failed on event <{}>: {}", modifier.getClass().getSimpleName(), event.event().getId(), e.getMessage());
                    keep = keep && e.storeEvent();
                }
            }
            if (keep) {
                kept.add(event);
            }
        }
        return kept;
    }
}
