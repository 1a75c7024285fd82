// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.modifier;

/** An event modifier failed; permanent failures are not retried, and the event may still be stored. */
public class EventModifierException extends Exception {
    private final boolean permanent;
    private final boolean storeEvent;

    public EventModifierException(String message, boolean permanent, boolean storeEvent, Throwable cause) {
        super(message, cause);
        this.permanent = permanent;
        this.storeEvent = storeEvent;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public boolean storeEvent() {
        return storeEvent;
    }
}
