/*
 * Represents the create-investigation notification config in content-pack form, holding each
 * setting as a ValueReference under the same JSON keys and type name as the plain config.
 * toNativeEntity() resolves those references against the supplied parameters to rebuild a
 * CreateInvestigationNotificationConfig, reversing that class's toContentPackEntity().
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;

import javax.annotation.Nullable;

import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

@JsonTypeName(CreateInvestigationNotificationConfig.TYPE_NAME)
@JsonDeserialize(builder = CreateInvestigationNotificationConfigEntity.Builder.class)
@AutoValue
public abstract class CreateInvestigationNotificationConfigEntity implements EventNotificationConfigEntity {

    /**
     * Required: build() fails without it, whereas the four references below may be null when the
     * exported config had no value for them.
     */
    @JsonProperty(CreateInvestigationNotificationConfig.FIELD_CREATE_NEW_INVESTIGATION)
    public abstract ValueReference createNewInvestigation();

    @Nullable
    @JsonProperty(CreateInvestigationNotificationConfig.FIELD_INVESTIGATION_PRIORITY)
    public abstract ValueReference investigationPriority();

    @Nullable
    @JsonProperty(CreateInvestigationNotificationConfig.FIELD_INVESTIGATION_STATUS)
    public abstract ValueReference investigationStatus();

    @Nullable
    @JsonProperty(CreateInvestigationNotificationConfig.FIELD_INVESTIGATION_ASSIGNED_TO)
    public abstract ValueReference investigationAssignedTo();

    @Nullable
    @JsonProperty(CreateInvestigationNotificationConfig.FIELD_INVESTIGATION_ID)
    public abstract ValueReference investigationId();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return CreateInvestigationNotificationConfigEntity.Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder implements EventNotificationConfigEntity.Builder<CreateInvestigationNotificationConfigEntity.Builder> {
        @JsonCreator
        public static CreateInvestigationNotificationConfigEntity.Builder create() {
            // Presets type to the shared type name, so a builder from create() already meets the
            // type requirement and only createNewInvestigation must still be supplied before
            // build().
            return new AutoValue_CreateInvestigationNotificationConfigEntity.Builder()
                    .type(CreateInvestigationNotificationConfig.TYPE_NAME);
        }

        @JsonProperty(CreateInvestigationNotificationConfig.FIELD_CREATE_NEW_INVESTIGATION)
        public abstract CreateInvestigationNotificationConfigEntity.Builder createNewInvestigation(ValueReference createNewInvestigation);

        @JsonProperty(CreateInvestigationNotificationConfig.FIELD_INVESTIGATION_ID)
        public abstract Builder investigationId(ValueReference investigationId);

        @JsonProperty(CreateInvestigationNotificationConfig.FIELD_INVESTIGATION_PRIORITY)
        public abstract Builder investigationPriority(ValueReference investigationPriority);

        @JsonProperty(CreateInvestigationNotificationConfig.FIELD_INVESTIGATION_STATUS)
        public abstract Builder investigationStatus(ValueReference investigationStatus);

        @JsonProperty(CreateInvestigationNotificationConfig.FIELD_INVESTIGATION_ASSIGNED_TO)
        public abstract Builder investigationAssignedTo(ValueReference investigationAssignedTo);

        public abstract CreateInvestigationNotificationConfigEntity build();
    }

    @Override
    public EventNotificationConfig toNativeEntity(Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities) {
        return CreateInvestigationNotificationConfig.builder()
                .type(CreateInvestigationNotificationConfig.TYPE_NAME)
                .createNewInvestigation(createNewInvestigation().asBoolean(parameters))
                .investigationPriority(investigationPriority() != null
                        ? investigationPriority().asInteger(parameters)
                        : null)
                .investigationId(investigationId() != null
                        ? investigationId().asString(parameters)
                        : null)
                .investigationStatus(investigationStatus() != null
                        ? investigationStatus().asString(parameters)
                        : null)
                .investigationAssignedTo(investigationAssignedTo() != null
                        ? investigationAssignedTo().asString(parameters)
                        : null)
                .build();
    }
}
