// Stand-in for the host server's event notification API: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

import org.zennoren.events.event.EventDto;
import org.zennoren.events.processor.EventDefinitionDto;

import java.util.Optional;

/** What a notification runs with: its id and configuration, the event and the event's definition (if it still exists). */
public record EventNotificationContext(String notificationId,
                                       EventNotificationConfig notificationConfig,
                                       EventDto event,
                                       Optional<EventDefinitionDto> eventDefinition) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String notificationId;
        private EventNotificationConfig notificationConfig;
        private EventDto event;
        private Optional<EventDefinitionDto> eventDefinition = Optional.empty();

        public Builder notificationId(String notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public Builder notificationConfig(EventNotificationConfig notificationConfig) {
            this.notificationConfig = notificationConfig;
            return this;
        }

        public Builder event(EventDto event) {
            this.event = event;
            return this;
        }

        public Builder eventDefinition(Optional<EventDefinitionDto> eventDefinition) {
            this.eventDefinition = eventDefinition;
            return this;
        }

        public EventNotificationContext build() {
            return new EventNotificationContext(notificationId, notificationConfig, event, eventDefinition);
        }
    }
}
