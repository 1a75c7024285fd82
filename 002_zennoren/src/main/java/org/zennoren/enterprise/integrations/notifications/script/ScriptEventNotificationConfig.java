/*
 * Immutable script notification settings that Jackson reads through the Builder.create defaults
 * and that validate checks. For each event, toJobTriggerData produces trigger data holding only
 * the event. toContentPackEntity wraps each of the four settings as a ValueReference for
 * ScriptEventNotificationConfigEntity, which turns them back into this type.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.zennoren.events.notifications.EventNotificationExecutionJob;
import org.zennoren.scheduler.JobTriggerData;

/**
 * The script notification: the script (a path inside the scripts directory), its arguments (with
 * ${...} placeholders for the event), whether the event is sent as JSON on standard input, and the
 * timeout in milliseconds.
 */
@JsonTypeName(ScriptEventNotificationConfig.TYPE_NAME)
@JsonDeserialize(builder = ScriptEventNotificationConfig.Builder.class)
@AutoValue
public abstract class ScriptEventNotificationConfig implements EventNotificationConfig {
    /**
     * Type id that Jackson uses to pick this subtype; both this builder and the entity builder
     * preset it.
     */
    public static final String TYPE_NAME = "script-notification-v1";
    /**
     * These JSON names are shared with the entity class, so both forms use the same keys.
     */
    static final String FIELD_SCRIPT_PATH = "script_path";
    static final String FIELD_SCRIPT_ARGS = "script_args";
    static final String FIELD_SCRIPT_SEND_STDIN = "script_send_stdin";
    static final String FIELD_SCRIPT_TIMEOUT = "script_timeout";

    @JsonProperty(FIELD_SCRIPT_PATH)
    public abstract String scriptPath();

    @JsonProperty(FIELD_SCRIPT_ARGS)
    public abstract String scriptArgs();

    @JsonProperty(FIELD_SCRIPT_SEND_STDIN)
    public abstract boolean scriptSendStdin();

    /**
     * Kept as text; validate and ScriptInvoker each parse it as milliseconds.
     */
    @JsonProperty(FIELD_SCRIPT_TIMEOUT)
    public abstract String scriptTimeout();

    public static Builder builder() {
        return Builder.create();
    }

    @JsonIgnore
    @Override
    public JobTriggerData toJobTriggerData(EventDto dto) {
        // The notification settings are not stored in the trigger data; only the event travels
        // with the job.
        return EventNotificationExecutionJob.Data.builder().eventDto(dto).build();
    }

    /** The script path is required and the timeout is a positive number of milliseconds. */
    @JsonIgnore
    @Override
    public ValidationResult validate() {
        final ValidationResult validation = new ValidationResult();
        // Null is checked first so isBlank is never called on null. Null, empty and
        // whitespace-only paths are all rejected.
        if (Strings.isNullOrEmpty(scriptPath()) || scriptPath().isBlank()) {
            validation.addError(FIELD_SCRIPT_PATH, "Script Notification script path cannot be empty.");
        }
        // " 5000 " parses to 5000. "5s" and "99999999999" give null from tryParse, and "0" fails
        // the sign check, so these three all add the timeout error.
        final Integer timeout = Strings.isNullOrEmpty(scriptTimeout()) ? null : Ints.tryParse(scriptTimeout().trim());
        if (timeout == null || timeout <= 0) {
            validation.addError(FIELD_SCRIPT_TIMEOUT, "Script Notification timeout must be a positive number of milliseconds.");
        }
        // Both errors can come back in one result.
        return validation;
    }

    @Override
    public EventNotificationConfigEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds) {
        return ScriptEventNotificationConfigEntity.builder()
                .scriptPath(ValueReference.of(scriptPath()))
                .scriptArgs(ValueReference.of(scriptArgs()))
                .scriptSendStdin(ValueReference.of(scriptSendStdin()))
                .scriptTimeout(ValueReference.of(scriptTimeout()))
                .build();
    }

    @AutoValue.Builder
    public abstract static class Builder implements EventNotificationConfig.Builder<Builder> {
        /**
         * Jackson starts from these defaults and applies only the fields present in the JSON.
         */
        @JsonCreator
        public static Builder create() {
            // Defaults are no arguments, the event sent on standard input, and a 10000 ms timeout.
            // The script path has no default, so AutoValue's build fails when it is never set.
            return new AutoValue_ScriptEventNotificationConfig.Builder()
                    .type(TYPE_NAME)
                    .scriptArgs("")
                    .scriptSendStdin(true)
                    .scriptTimeout("10000");
        }

        @JsonProperty(FIELD_SCRIPT_PATH)
        public abstract Builder scriptPath(String scriptPath);

        @JsonProperty(FIELD_SCRIPT_ARGS)
        public abstract Builder scriptArgs(String scriptArgs);

        @JsonProperty(FIELD_SCRIPT_SEND_STDIN)
        public abstract Builder scriptSendStdin(boolean scriptSendStdin);

        @JsonProperty(FIELD_SCRIPT_TIMEOUT)
        public abstract Builder scriptTimeout(String scriptTimeout);

        public abstract ScriptEventNotificationConfig build();
    }
}
