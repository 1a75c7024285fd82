// Stand-in for the host server's event notification API: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.event.EventDto;
import org.zennoren.scheduler.JobTriggerData;

/** The configuration of a notification, a Jackson subtype named by its type. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface EventNotificationConfig {
    @JsonProperty("type")
    String type();

    ValidationResult validate();

    /** The data of the scheduler trigger that runs the notification for the event. */
    JobTriggerData toJobTriggerData(EventDto dto);

    EventNotificationConfigEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds);

    interface Builder<SELF> {
        @JsonProperty("type")
        SELF type(String type);
    }
}
