// Stand-in for the host server's event notification API: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

/** A notification failed to run. */
public class EventNotificationException extends Exception {
    public EventNotificationException(String message) {
        super(message);
    }

    public EventNotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
