/*
 * Content pack form of the script notification: the same four settings under the same JSON names,
 * each held as a ValueReference so a content pack can fill it from its parameters. toNativeEntity
 * resolves each reference and rebuilds ScriptEventNotificationConfig, and that class's
 * toContentPackEntity does the reverse.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.notifications.EventNotificationConfig;

/** The script notification as a content pack holds it. */
@JsonTypeName(ScriptEventNotificationConfig.TYPE_NAME)
@JsonDeserialize(builder = ScriptEventNotificationConfigEntity.Builder.class)
@AutoValue
public abstract class ScriptEventNotificationConfigEntity implements EventNotificationConfigEntity {
    @JsonProperty(ScriptEventNotificationConfig.FIELD_SCRIPT_PATH)
    public abstract ValueReference scriptPath();

    @JsonProperty(ScriptEventNotificationConfig.FIELD_SCRIPT_ARGS)
    public abstract ValueReference scriptArgs();

    /**
     * Resolved with asBoolean; the other three settings are resolved with asString.
     */
    @JsonProperty(ScriptEventNotificationConfig.FIELD_SCRIPT_SEND_STDIN)
    public abstract ValueReference scriptSendStdin();

    /**
     * Still a string here; the number check happens in ScriptEventNotificationConfig.validate and
     * in ScriptInvoker.
     */
    @JsonProperty(ScriptEventNotificationConfig.FIELD_SCRIPT_TIMEOUT)
    public abstract ValueReference scriptTimeout();

    /**
     * Copies the values into a new builder, so single settings can be changed.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder implements EventNotificationConfigEntity.Builder<Builder> {
        @JsonCreator
        public static Builder create() {
            // Unlike the native builder, only the type is preset. None of the four settings has a
            // default, so JSON that lacks one fails at build.
            return new AutoValue_ScriptEventNotificationConfigEntity.Builder()
                    .type(ScriptEventNotificationConfig.TYPE_NAME);
        }

        @JsonProperty(ScriptEventNotificationConfig.FIELD_SCRIPT_PATH)
        public abstract Builder scriptPath(ValueReference scriptPath);

        @JsonProperty(ScriptEventNotificationConfig.FIELD_SCRIPT_ARGS)
        public abstract Builder scriptArgs(ValueReference scriptArgs);

        @JsonProperty(ScriptEventNotificationConfig.FIELD_SCRIPT_SEND_STDIN)
        public abstract Builder scriptSendStdin(ValueReference scriptSendStdin);

        @JsonProperty(ScriptEventNotificationConfig.FIELD_SCRIPT_TIMEOUT)
        public abstract Builder scriptTimeout(ValueReference scriptTimeout);

        public abstract ScriptEventNotificationConfigEntity build();
    }

    @Override
    public EventNotificationConfig toNativeEntity(Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities) {
        // builder() presets the type and defaults, then all four settings are overwritten with the
        // resolved values.
        return ScriptEventNotificationConfig.builder()
                .scriptPath(scriptPath().asString(parameters))
                .scriptArgs(scriptArgs().asString(parameters))
                .scriptSendStdin(scriptSendStdin().asBoolean(parameters))
                .scriptTimeout(scriptTimeout().asString(parameters))
                .build();
    }
}
