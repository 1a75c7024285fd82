// Stand-in for the host server's event notification model: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.plugin.MessageSummary;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.processor.EventDefinitionDto;

import java.util.List;

/** What a notification template sees: the event definition, the event and its backlog. */
public record EventNotificationModelData(@JsonProperty("event_definition") EventDefinitionDto eventDefinition,
                                         @JsonProperty("job_definition_id") String jobDefinitionId,
                                         @JsonProperty("event") EventDto event,
                                         @JsonProperty("backlog") List<MessageSummary> backlog) {
    public static EventNotificationModelData of(EventDefinitionDto eventDefinition, String jobDefinitionId, EventDto event,
                                                List<MessageSummary> backlog) {
        return new EventNotificationModelData(eventDefinition, jobDefinitionId, event, backlog);
    }
}
