// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

/** A run could not start because something it needs is missing (a licence, data...); it is not retried. */
public class EventProcessorPreconditionException extends EventProcessorException {
    public EventProcessorPreconditionException(String message, EventDefinition eventDefinition) {
        super(message, true, eventDefinition);
    }

    public EventProcessorPreconditionException(String message, EventDefinition eventDefinition, Throwable cause) {
        super(message, true, eventDefinition, cause);
    }
}
