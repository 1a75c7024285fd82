/*
 * Runs as an event notification that passes each triggered event to the investigation service.
 * When the config says not to create a new investigation per event, it then writes the resulting
 * investigation's id back into the stored notification. Failures from the investigation service
 * are logged and swallowed, so execute() returns normally and the stored notification stays
 * unchanged.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import jakarta.inject.Inject;

import org.zennoren.events.notifications.DBNotificationService;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.notifications.EventNotificationException;
import org.zennoren.events.notifications.NotificationDto;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateInvestigationNotification implements EventNotification {
    private static final Logger LOG = LoggerFactory.getLogger(CreateInvestigationNotification.class);

    public interface Factory extends EventNotification.Factory {
        @Override
        CreateInvestigationNotification create();
    }

    private final InvestigationService investigationService;
    private final DBNotificationService notificationService;

    @Inject
    public CreateInvestigationNotification(InvestigationService investigationService,
                                           DBNotificationService notificationService) {
        this.investigationService = investigationService;
        this.notificationService = notificationService;
    }

    @Override
    public void execute(EventNotificationContext ctx) throws EventNotificationException {
        // The cast assumes the notification was configured with this config type; any other config
        // class raises ClassCastException before the investigation service is called.
        final CreateInvestigationNotificationConfig config = (CreateInvestigationNotificationConfig) ctx.notificationConfig();
        final Investigation investigation;
        try {
            investigation = investigationService.handleAlertNotification(ctx);
        } catch (Exception e) {
            LOG.error(StringUtils.f("Unable to handle Event [%s] for Event Definition [%s] with Investigation Notification [%s].",
                    ctx.event().id(),
                    ctx.eventDefinition().isPresent() ? ctx.eventDefinition().get().title() : "UNKNOWN",
                    ctx.notificationId()), e);
            return;
        }

        // The test notification id is skipped here
        if (!config.createNewInvestigation() && !"NotificationTestId".equals(ctx.notificationId())) {
            // Update notification so subsequent alerts are added to this same investigation
            NotificationDto notificationDto = notificationService.get(ctx.notificationId()).orElseThrow();
            // Only investigationId is replaced; toBuilder() carries over the other config fields,
            // and save() persists the whole notification with the new config.
            notificationDto = notificationDto.toBuilder()
                    .config(config.toBuilder()
                            .investigationId(investigation.id())
                            .build())
                    .build();
            notificationService.save(notificationDto);
        }

        LOG.debug(StringUtils.f("Successfully added Event [%s] to Investigation [%s] for Notification [%s].",
                ctx.event().id(),
                investigation.id(),
                ctx.notificationId()));
    }
}
