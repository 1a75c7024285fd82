/*
 * Resolves the notification, then the security event as seen by the subject, then the factory
 * registered for the notification's config type. It then builds an EventNotificationContext from
 * the config, the event and its event definition, and executes a new notification instance. Every
 * lookup happens before execution, and the procedure step is recorded only after execution
 * returned normally, so a failing notification leaves no action-taken entry. The response is a
 * list of readable messages: one for the trigger, plus one when a step was recorded.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.DBNotificationService;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.notifications.NotificationDto;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.plugins.securityapp.events.model.ProcedureStepActionTaken;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventNotificationResponse;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Runs a notification by hand for one security event, as the event processor would have run it
 * when the event fired. When it is run as a step of an event procedure, the step is recorded as
 * taken on the security event.
 */
public class SecurityEventNotificationService {
    private final SecurityEventService securityEventService;
    private final DBNotificationService dbNotificationService;
    private final DBEventDefinitionService dbEventDefinitionService;
    /**
     * Keyed by notification config type; the type stored in the notification's config selects the
     * factory.
     */
    private final Map<String, EventNotification.Factory> notificationFactories;

    @Inject
    public SecurityEventNotificationService(SecurityEventService securityEventService,
                                            DBNotificationService dbNotificationService,
                                            DBEventDefinitionService dbEventDefinitionService,
                                            Map<String, EventNotification.Factory> notificationFactories) {
        this.securityEventService = securityEventService;
        this.dbNotificationService = dbNotificationService;
        this.dbEventDefinitionService = dbEventDefinitionService;
        this.notificationFactories = notificationFactories;
    }

    /**
     * An unknown event, notification or notification type is an IllegalArgumentException; a
     * notification that fails while running is an EventNotificationFailure.
     */
    public SecurityEventNotificationResponse executeNotificationForSecurityEvent(String eventId, String notificationId,
                                                                                 Subject subject, String stepId) throws EventNotificationFailure {
        // The notification is resolved first, so an unknown notification id fails before the event
        // is loaded.
        final NotificationDto notification = dbNotificationService.get(notificationId)
                .orElseThrow(() -> new IllegalArgumentException(f("Unable to find notification with id '%s'.", notificationId)));
        final SecurityEvent securityEvent = securityEventService.getSecurityEvent(eventId, subject);
        final EventDto event = securityEvent.event();
        final EventNotification.Factory factory = notificationFactories.get(notification.config().type());
        if (factory == null) {
            throw new IllegalArgumentException(f("Unknown notification type '%s'.", notification.config().type()));
        }

        final EventNotificationContext context = EventNotificationContext.builder()
                .notificationId(notificationId)
                .notificationConfig(notification.config())
                .event(event)
                .eventDefinition(dbEventDefinitionService.get(event.eventDefinitionId()))
                .build();
        // Any exception from create or execute, checked or unchecked, is wrapped together with the
        // notification, so callers handle a single failure type.
        try {
            factory.create().execute(context);
        } catch (Exception e) {
            throw new EventNotificationFailure(notification, e);
        }

        final List<String> messages = new ArrayList<>();
        messages.add(f("Notification [%s] was triggered for event [%s].", notification.title(), eventId));
        // A null stepId means a plain manual run: nothing is recorded and only the trigger message
        // is returned.
        if (stepId != null) {
            // The principal is stored in its string form; String.valueOf gives "null" when the
            // subject has no principal.
            securityEventService.addActionTaken(securityEvent, new ProcedureStepActionTaken(String.valueOf(subject.getPrincipal()), stepId));
            messages.add(f("Event procedure step [%s] was recorded as taken.", stepId));
        }
        return new SecurityEventNotificationResponse(messages);
    }
}
