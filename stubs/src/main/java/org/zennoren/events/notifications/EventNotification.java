// Stand-in for the host server's event notification API: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

/** A notification type: runs for an event with the notification's configuration. */
public interface EventNotification {
    interface Factory<TYPE extends EventNotification> {
        TYPE create();
    }

    void execute(EventNotificationContext ctx) throws EventNotificationException;
}
