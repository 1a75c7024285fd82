package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.graylog2.contentpacks.NativeEntityConverter;

/**
 * The settings of a step action as a content pack holds them; the type names the kind of action,
 * as the native action config does, and the native entity made from it is that action config.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface ActionConfigEntity extends NativeEntityConverter<Object> {
    @JsonProperty("type")
    String type();
}
