// Stand-in for the host server's content pack entities: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.zennoren.events.notifications.EventNotificationConfig;

import java.util.Map;

/** A notification configuration as a content pack holds it, with values that may be parameters. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface EventNotificationConfigEntity {
    @JsonProperty("type")
    String type();

    EventNotificationConfig toNativeEntity(Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities);

    interface Builder<SELF> {
        @JsonProperty("type")
        SELF type(String type);
    }
}
