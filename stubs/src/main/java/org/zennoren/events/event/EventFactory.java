// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.event;

import org.joda.time.DateTime;
import org.zennoren.events.processor.EventDefinition;

/** Makes the events of a run for an event definition. */
public interface EventFactory {
    Event createEvent(EventDefinition eventDefinition, DateTime eventTime, String message);
}
