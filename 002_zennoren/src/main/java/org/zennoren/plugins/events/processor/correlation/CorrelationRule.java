/*
 * An immutable correlation rule, read from JSON through its generated builder, that names an event
 * definition, an optional state logic, an optional occurrence count and a period used by "not_for"
 * rules. validate writes field errors into a shared result, checked against the owning processor
 * config. toContentPackEntity turns the rule into a content-pack entity, putting in the event
 * definition's descriptor id when the pack has one.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.events.contentpack.entities.CorrelationRuleEntity;
import org.graylog2.contentpacks.ContentPackable;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.rest.ValidationResult;
import org.joda.time.Period;

@JsonDeserialize(builder = CorrelationRule.Builder.class)
@AutoValue
public abstract class CorrelationRule implements ContentPackable<CorrelationRuleEntity> {
    /**
     * These names serve both as JSON property names and as the field keys under which validate
     * reports errors.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_STATE_LOGIC = "state_logic";
    public static final String FIELD_EVENT_CREATOR_EQUALS = "event_creator_equals";
    public static final String FIELD_OCCURRENCE = "occurrence";
    public static final String FIELD_NOT_FOR_PERIOD = "not_for_period";

    public enum StateLogic {
        @JsonProperty("not_and")
        NOT_AND,
        @JsonProperty("not_for")
        NOT_FOR
    }

    @JsonProperty(FIELD_ID)
    public abstract String id();

    /**
     * May be null; isNotRule then returns false and validate skips both the period and the
     * occurrence checks.
     */
    @Nullable
    @JsonProperty(FIELD_STATE_LOGIC)
    public abstract StateLogic stateLogic();

    @JsonProperty(FIELD_EVENT_CREATOR_EQUALS)
    public abstract String eventCreatorEquals();

    @JsonProperty(FIELD_OCCURRENCE)
    @Nullable
    public abstract Integer occurrence();

    @Nullable
    @JsonProperty(FIELD_NOT_FOR_PERIOD)
    public abstract Period notForPeriod();

    /**
     * True for both enum values, so only a null state logic gives false; JsonIgnore keeps this
     * derived flag out of the JSON.
     */
    @JsonIgnore
    public boolean isNotRule() {
        return stateLogic() == StateLogic.NOT_AND || stateLogic() == StateLogic.NOT_FOR;
    }

    public static CorrelationRule create(String id, StateLogic stateLogic, String eventCreatorEquals, Integer occurrence, Period notForPeriod) {
        return builder()
                .id(id)
                .stateLogic(stateLogic)
                .eventCreatorEquals(eventCreatorEquals)
                .occurrence(occurrence)
                .notForPeriod(notForPeriod)
                .build();
    }

    @JsonIgnore
    public void validate(CorrelationEventProcessorConfig config, ValidationResult result) {
        // eventCreatorEquals is not marked Nullable, so the generated build rejects a null value,
        // and this check catches the empty string.
        if (eventCreatorEquals().isEmpty()) {
            result.addError(FIELD_EVENT_CREATOR_EQUALS, "Correlation rule must have an associated event.");
        }
        if (this.stateLogic() == StateLogic.NOT_FOR) {
            if (this.notForPeriod() == null) {
                result.addError(FIELD_NOT_FOR_PERIOD, "Correlation \"not_for\" rule must contain period");
                // Returning early skips the occurrence check, so a "not_for" rule with no period
                // and an occurrence reports only the period error.
                return;
            } else if (this.notForPeriod().toStandardDuration().getMillis() > config.searchWithinMs()) {
                result.addError(FIELD_NOT_FOR_PERIOD, "Correlation period cannot be longer than search_within_ms");
            }
        }
        if (this.isNotRule() && this.occurrence() != null) {
            // Lowercasing the enum name yields "not_and" or "not_for", the same text as the JSON
            // values.
            result.addError(FIELD_OCCURRENCE, "Correlation \"" + this.stateLogic().toString().toLowerCase() + "\" rule must not contain occurrence field");
        }
    }

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Jackson calls this creator, then the annotated setters, then build to deserialize a
            // rule.
            return new AutoValue_CorrelationRule.Builder();
        }

        @JsonProperty(FIELD_ID)
        public abstract CorrelationRule.Builder id(String id);

        @JsonProperty(FIELD_STATE_LOGIC)
        public abstract CorrelationRule.Builder stateLogic(StateLogic stateLogic);

        @JsonProperty(FIELD_EVENT_CREATOR_EQUALS)
        public abstract Builder eventCreatorEquals(String eventCreatorEquals);

        @JsonProperty(FIELD_OCCURRENCE)
        public abstract Builder occurrence(Integer occurrence);

        @JsonProperty(FIELD_NOT_FOR_PERIOD)
        public abstract Builder notForPeriod(Period notForPeriod);

        public abstract CorrelationRule build();
    }

    @Override
    public CorrelationRuleEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds) {
        // Looks up the event definition that eventCreatorEquals names; the result is empty when
        // the pack has no such descriptor.
        final Optional<String> eventDefinitionId = entityDescriptorIds.get(EntityDescriptor.create(eventCreatorEquals(), ModelTypes.EVENT_DEFINITION_V1));
        CorrelationRuleEntity.Builder builder = CorrelationRuleEntity.builder()
                .id(id())
                .eventCreatorEquals(ValueReference.of(eventCreatorEquals()))
                .notForPeriod(notForPeriod())
                .occurrence(ValueReference.of(occurrence()))
                .stateLogic(stateLogic());

        // When the descriptor id is found, it replaces the raw value set above; otherwise the
        // original value stays in the entity.
        eventDefinitionId.ifPresent(e -> builder.eventCreatorEquals(ValueReference.of(e)));
        return builder.build();
    }
}
