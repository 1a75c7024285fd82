/*
 * Wraps one action's config as a content-pack entity that Jackson reads through its builder and
 * that converts back into a runtime ActionDto. Deserialization calls Builder.create, fills config
 * from the "config" key and then calls build. toNativeEntity passes the same parameters and
 * resolved native entities down to the config, so the config resolves itself before the DTO is
 * assembled.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.zennoren.events.procedures.ActionConfig;
import org.zennoren.events.procedures.ActionDto;
import org.graylog2.contentpacks.NativeEntityConverter;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

@JsonDeserialize(builder = ActionEntity.Builder.class)
@AutoValue
public abstract class ActionEntity implements NativeEntityConverter<ActionDto> {

    @JsonProperty("config")
    public abstract ActionConfigEntity config();

    public static Builder builder() {return Builder.create();}

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("config")
        public abstract Builder config(ActionConfigEntity config);

        @JsonCreator
        public static Builder create() {
            return new AutoValue_ActionEntity.Builder();
        }

        public abstract ActionEntity build();
    }

    @Override
    public ActionDto toNativeEntity(Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities) {
        // The converted config is cast to ActionConfig, so a config entity whose native form is of
        // another type fails here with ClassCastException before the DTO builder runs.
        return ActionDto.builder().config((ActionConfig) config().toNativeEntity(parameters, nativeEntities)).build();
    }

}
