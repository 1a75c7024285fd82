/*
 * Defines the settings of the create-investigation notification: whether each event opens a new
 * investigation, plus an optional priority, status, assignee and target investigation id. Jackson
 * deserializes it through the nested Builder, registered under TYPE_NAME. It serializes through
 * the field-name constants, which the entity class reuses so both forms share their keys.
 * toContentPackEntity() turns the plain values into ValueReference form for export, and
 * toJobTriggerData() packs an event into EventNotificationExecutionJob data.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.zennoren.events.notifications.EventNotificationExecutionJob;
import org.zennoren.scheduler.JobTriggerData;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.rest.ValidationResult;

@JsonTypeName(CreateInvestigationNotificationConfig.TYPE_NAME)
@JsonDeserialize(builder = CreateInvestigationNotificationConfig.Builder.class)
@AutoValue
public abstract class CreateInvestigationNotificationConfig implements EventNotificationConfig {
    /**
     * Serves as the JSON type name of both this class and its entity form, and is written as the
     * type of every exported entity.
     */
    public static final String TYPE_NAME = "create-investigation-notification-v1";

    public static final String FIELD_CREATE_NEW_INVESTIGATION = "create_new_investigation";
    public static final String FIELD_INVESTIGATION_ID = "investigation_id";

    public static final String FIELD_INVESTIGATION_PRIORITY = "investigation_priority";
    public static final String FIELD_INVESTIGATION_STATUS = "investigation_status";
    public static final String FIELD_INVESTIGATION_ASSIGNED_TO = "investigation_assigned_to";

    @JsonProperty(FIELD_CREATE_NEW_INVESTIGATION)
    public abstract boolean createNewInvestigation();

    @Nullable
    @JsonProperty(FIELD_INVESTIGATION_PRIORITY)
    public abstract Integer investigationPriority();

    @Nullable
    @JsonProperty(FIELD_INVESTIGATION_STATUS)
    public abstract String investigationStatus();

    @Nullable
    @JsonProperty(FIELD_INVESTIGATION_ASSIGNED_TO)
    public abstract String investigationAssignedTo();

    /**
     * CreateInvestigationNotification fills this in after handling an event when
     * createNewInvestigation is false; otherwise it stays null unless it was configured.
     */
    @Nullable
    @JsonProperty(FIELD_INVESTIGATION_ID)
    public abstract String investigationId();

    @JsonIgnore
    @Override
    public JobTriggerData toJobTriggerData(EventDto dto) {
        // Carries only the event; the notification config itself is not placed in the trigger
        // data.
        return EventNotificationExecutionJob.Data.builder().eventDto(dto).build();
    }

    public abstract CreateInvestigationNotificationConfig.Builder toBuilder();

    public static CreateInvestigationNotificationConfig.Builder builder() {
        return CreateInvestigationNotificationConfig.Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder implements EventNotificationConfig.Builder<CreateInvestigationNotificationConfig.Builder> {
        @JsonCreator
        public static CreateInvestigationNotificationConfig.Builder create() {
            return new AutoValue_CreateInvestigationNotificationConfig.Builder();
        }

        @JsonProperty(FIELD_CREATE_NEW_INVESTIGATION)
        public abstract CreateInvestigationNotificationConfig.Builder createNewInvestigation(boolean createNewInvestigation);

        @JsonProperty(FIELD_INVESTIGATION_PRIORITY)
        public abstract CreateInvestigationNotificationConfig.Builder investigationPriority(Integer investigationPriority);

        @JsonProperty(FIELD_INVESTIGATION_STATUS)
        public abstract CreateInvestigationNotificationConfig.Builder investigationStatus(String investigationStatus);

        @JsonProperty(FIELD_INVESTIGATION_ASSIGNED_TO)
        public abstract CreateInvestigationNotificationConfig.Builder investigationAssignedTo(String investigationAssignedTo);

        @JsonProperty(FIELD_INVESTIGATION_ID)
        public abstract CreateInvestigationNotificationConfig.Builder investigationId(String investigationId);

        public abstract CreateInvestigationNotificationConfig build();
    }

    @JsonIgnore
    @Override
    public ValidationResult validate() {
        // Adds no errors to the fresh result, whatever the field values are.
        return new ValidationResult();
    }

    @Override
    public EventNotificationConfigEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds) {
        // createNewInvestigation is always wrapped, while each unset optional field becomes null
        // rather than a reference. Example: priority 3 with a null status exports
        // ValueReference.of(3) for priority and no status reference.
        return CreateInvestigationNotificationConfigEntity.builder()
                .type(TYPE_NAME)
                .createNewInvestigation(ValueReference.of(createNewInvestigation()))
                .investigationId(investigationId() != null
                        ? ValueReference.of(investigationId())
                        : null)
                .investigationPriority(investigationPriority() != null
                        ? ValueReference.of(investigationPriority())
                        : null)
                .investigationStatus(investigationStatus() != null
                        ? ValueReference.of(investigationStatus())
                        : null)
                .investigationAssignedTo(investigationAssignedTo() != null
                        ? ValueReference.of(investigationAssignedTo())
                        : null)
                .build();
    }
}
