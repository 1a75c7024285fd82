/*
 * Wraps a failure to trigger a notification, naming the notification's title and the root cause
 * message while keeping the original cause attached.
 */
package org.zennoren.plugins.securityapp.events;

import org.zennoren.events.notifications.NotificationDto;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;

public class EventNotificationFailure extends Exception {
    public EventNotificationFailure(NotificationDto notification, Throwable cause) {
        super(StringUtils.f("Failed to trigger event notification [%s]: %s.", notification.title(), ExceptionUtils.getRootCauseMessage(cause)), cause);
    }
}
