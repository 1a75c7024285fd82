// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Sends the notifications of an event definition; Config names one notification of the definition. */
public interface EventNotificationHandler {
    record Config(@JsonProperty("notification_id") String notificationId) {
        @JsonCreator
        public Config {
        }

        /** The notification as a content pack holds it: the pack's id of the notification, else its own id. */
        public org.zennoren.events.contentpack.entities.EventNotificationHandlerConfigEntity toContentPackEntity(org.graylog2.contentpacks.EntityDescriptorIds entityDescriptorIds) {
            final String id = entityDescriptorIds.get(org.graylog2.contentpacks.model.entities.EntityDescriptor.create(notificationId,
                    org.graylog2.contentpacks.model.ModelTypes.NOTIFICATION_V1)).orElse(notificationId);
            return org.zennoren.events.contentpack.entities.EventNotificationHandlerConfigEntity.create(
                    org.graylog2.contentpacks.model.entities.references.ValueReference.of(id));
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String notificationId;

            public Builder notificationId(String notificationId) {
                this.notificationId = notificationId;
                return this;
            }

            public Config build() {
                if (notificationId == null) {
                    throw new IllegalStateException("Missing required properties: notificationId");
                }
                return new Config(notificationId);
            }
        }
    }
}
