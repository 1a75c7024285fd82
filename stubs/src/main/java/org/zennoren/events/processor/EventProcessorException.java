// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

/** A run of an event processor failed; a permanent failure is not retried. */
public class EventProcessorException extends Exception {
    private final boolean permanent;
    private final transient EventDefinition eventDefinition;

    public EventProcessorException(String message, boolean permanent, EventDefinition eventDefinition) {
        super(message);
        this.permanent = permanent;
        this.eventDefinition = eventDefinition;
    }

    public EventProcessorException(String message, boolean permanent, EventDefinition eventDefinition, Throwable cause) {
        super(message, cause);
        this.permanent = permanent;
        this.eventDefinition = eventDefinition;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public EventDefinition getEventDefinition() {
        return eventDefinition;
    }
}
