// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.modifier;

import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.EventDefinition;

/** Changes each event an event processor made, before the event is stored (e.g. adds scores). */
public interface EventModifier {
    void accept(EventWithContext event, EventDefinition eventDefinition) throws EventModifierException;
}
