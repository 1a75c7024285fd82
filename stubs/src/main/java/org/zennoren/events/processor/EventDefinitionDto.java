// Stand-in for the host server's event definition: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.annotation.Nullable;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.notifications.EventNotificationSettings;

import java.util.List;

/**
 * A definition of events: what it is called, what it means, how urgent its events are, the event
 * processor config that makes them, and the notifications they trigger.
 */
public record EventDefinitionDto(@JsonProperty("id") @Nullable String id,
                                 @JsonProperty("title") String title,
                                 @JsonProperty("description") String description,
                                 @JsonProperty("priority") long priority,
                                 @JsonProperty("alert") boolean alert,
                                 @JsonProperty("_scope") @Nullable String scope,
                                 @JsonProperty("remediation_steps") @Nullable String remediationSteps,
                                 @JsonProperty("config") @Nullable EventProcessorConfig config,
                                 @JsonProperty("key_spec") List<String> keySpec,
                                 @JsonProperty("notification_settings") @Nullable EventNotificationSettings notificationSettings,
                                 @JsonProperty("notifications") List<EventNotificationHandler.Config> notifications,
                                 @JsonProperty("event_procedure") @Nullable String eventProcedureId,
                                 @JsonProperty("event_summary_template") @Nullable String eventSummaryTemplate,
                                 @JsonProperty("state") @Nullable EventDefinition.State state,
                                 @JsonProperty("field_spec") java.util.Map<String, org.zennoren.events.fields.EventFieldSpec> fieldSpec,
                                 @JsonProperty("storage") List<java.util.Map<String, Object>> storage,
                                 @JsonProperty("_scheduler") @Nullable java.util.Map<String, Object> schedulerCtx,
                                 @JsonProperty("updated_at") @Nullable org.joda.time.DateTime updatedAt) implements org.graylog2.database.MongoEntity, org.graylog2.database.entities.ScopedEntity, EventDefinition {
    public EventDefinitionDto {
        keySpec = keySpec == null ? List.of() : List.copyOf(keySpec);
        notifications = notifications == null ? List.of() : List.copyOf(notifications);
        fieldSpec = fieldSpec == null ? java.util.Map.of() : java.util.Map.copyOf(fieldSpec);
        storage = storage == null ? List.of() : List.copyOf(storage);
    }

    public EventDefinitionDto(String id, String title, String description, int priority, boolean alert) {
        this(id, title, description, priority, alert, null, null, null, List.of(), null, List.of(), null, null, null, java.util.Map.of(), List.of(), null, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).title(title).description(description).priority(priority).alert(alert)
                .scope(scope).remediationSteps(remediationSteps).config(config).keySpec(keySpec)
                .notificationSettings(notificationSettings).notifications(notifications)
                .eventProcedureId(eventProcedureId).eventSummaryTemplate(eventSummaryTemplate).state(state).fieldSpec(fieldSpec)
                .storage(storage).schedulerCtx(schedulerCtx).updatedAt(updatedAt);
    }

    public static final class Builder {
        private String id;
        private String title;
        private String description = "";
        private long priority = 2;
        private boolean alert;
        private String scope;
        private String remediationSteps;
        private EventProcessorConfig config;
        private List<String> keySpec = List.of();
        private EventNotificationSettings notificationSettings;
        private List<EventNotificationHandler.Config> notifications = List.of();
        private String eventProcedureId;
        private String eventSummaryTemplate;
        private EventDefinition.State state;
        private java.util.Map<String, org.zennoren.events.fields.EventFieldSpec> fieldSpec = java.util.Map.of();
        private List<java.util.Map<String, Object>> storage = List.of();
        private java.util.Map<String, Object> schedulerCtx;
        private org.joda.time.DateTime updatedAt;

        /** Where the events are stored, one handler config each. */
        public Builder storage(List<java.util.Map<String, Object>> storage) {
            this.storage = storage;
            return this;
        }

        /** The scheduler's state of the definition (next run, ...), as the host adds it. */
        public Builder schedulerCtx(java.util.Map<String, Object> schedulerCtx) {
            this.schedulerCtx = schedulerCtx;
            return this;
        }

        public Builder updatedAt(org.joda.time.DateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder priority(long priority) {
            this.priority = priority;
            return this;
        }

        public Builder alert(boolean alert) {
            this.alert = alert;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder remediationSteps(String remediationSteps) {
            this.remediationSteps = remediationSteps;
            return this;
        }

        public Builder config(EventProcessorConfig config) {
            this.config = config;
            return this;
        }

        public Builder keySpec(List<String> keySpec) {
            this.keySpec = keySpec;
            return this;
        }

        public Builder notificationSettings(EventNotificationSettings notificationSettings) {
            this.notificationSettings = notificationSettings;
            return this;
        }

        public Builder notifications(List<EventNotificationHandler.Config> notifications) {
            this.notifications = notifications;
            return this;
        }

        public Builder eventProcedureId(String eventProcedureId) {
            this.eventProcedureId = eventProcedureId;
            return this;
        }

        public Builder eventSummaryTemplate(String eventSummaryTemplate) {
            this.eventSummaryTemplate = eventSummaryTemplate;
            return this;
        }

        public Builder state(EventDefinition.State state) {
            this.state = state;
            return this;
        }

        public Builder fieldSpec(java.util.Map<String, org.zennoren.events.fields.EventFieldSpec> fieldSpec) {
            this.fieldSpec = fieldSpec;
            return this;
        }

        public EventDefinitionDto build() {
            if (title == null) {
                throw new IllegalStateException("Missing required properties: title");
            }
            return new EventDefinitionDto(id, title, description, priority, alert, scope, remediationSteps, config,
                    keySpec, notificationSettings, notifications, eventProcedureId, eventSummaryTemplate, state, fieldSpec,
                    storage, schedulerCtx, updatedAt);
        }
    }
}
