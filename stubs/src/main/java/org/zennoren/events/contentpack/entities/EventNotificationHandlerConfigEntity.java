// Stand-in for the host server's content pack entities: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.notifications.NotificationDto;

import java.util.Map;

/** A notification of an event definition as a content pack holds it: the pack's id of the notification. */
public record EventNotificationHandlerConfigEntity(@JsonProperty("notification_id") ValueReference notificationId) {
    public static EventNotificationHandlerConfigEntity create(ValueReference notificationId) {
        return new EventNotificationHandlerConfigEntity(notificationId);
    }

    /** The notification as installed: the id of the notification the pack installed, else the id as given. */
    public EventNotificationHandler.Config toNativeEntity(Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities) {
        final String id = notificationId.asString(parameters);
        final Object installed = nativeEntities.get(EntityDescriptor.create(ModelId.of(id), ModelTypes.NOTIFICATION_V1));
        return EventNotificationHandler.Config.builder()
                .notificationId(installed instanceof NotificationDto notification ? notification.id() : id)
                .build();
    }
}
