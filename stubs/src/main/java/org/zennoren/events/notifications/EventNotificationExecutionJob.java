// Stand-in for the host server's event notification job: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import org.zennoren.events.event.EventDto;
import org.zennoren.scheduler.JobTriggerData;

/** The scheduler job of the host that runs a notification for an event. */
public class EventNotificationExecutionJob {
    public static final String TYPE_NAME = "notification-execution-v1";

    /** The trigger data: the event to notify about. */
    @JsonTypeName(TYPE_NAME)
    public record Data(@JsonProperty("type") String type, @JsonProperty("event_dto") EventDto eventDto) implements JobTriggerData {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private EventDto eventDto;

            public Builder eventDto(EventDto eventDto) {
                this.eventDto = eventDto;
                return this;
            }

            public Data build() {
                return new Data(TYPE_NAME, eventDto);
            }
        }
    }
}
