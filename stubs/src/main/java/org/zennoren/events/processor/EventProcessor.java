// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import org.graylog2.plugin.MessageSummary;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventWithContext;

import java.util.List;
import java.util.function.Consumer;

/** Makes the events of one event definition for a run; types are registered with PluginModule.addEventProcessor. */
public interface EventProcessor {
    void createEvents(EventFactory eventFactory, EventProcessorParameters parameters,
                      EventConsumer<List<EventWithContext>> eventsConsumer) throws EventProcessorException;

    void sourceMessagesForEvent(Event event, Consumer<List<MessageSummary>> messageConsumer, long limit) throws EventProcessorException;

    /** The definition as the processor runs it (a processor may add to its key and field specs); unchanged by default. */
    default EventDefinition preprocessEventDefinition(EventDefinition eventDefinition) {
        return eventDefinition;
    }

    interface Factory<T extends EventProcessor> {
        T create(EventDefinition eventDefinition);
    }
}
