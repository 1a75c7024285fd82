/*
 * A correlation rule in content pack form, read from JSON through the nested builder and written
 * through the accessor annotations. Its JSON keys are the FIELD_ constants of CorrelationRule, so
 * the pack form and the rule use the same field names. id and event_creator_equals must be
 * present. The other fields may be absent and then stay null.
 */
package org.zennoren.plugins.events.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.joda.time.Period;
import org.zennoren.plugins.events.processor.correlation.CorrelationRule;

/**
 * A correlation rule as a content pack holds it: the event definition it matches and its
 * occurrence are value references, so the pack can name a definition of its own.
 */
@AutoValue
@JsonDeserialize(builder = CorrelationRuleEntity.Builder.class)
public abstract class CorrelationRuleEntity {
    /**
     * Required; the builder rejects a null id.
     */
    @JsonProperty(CorrelationRule.FIELD_ID)
    public abstract String id();

    @Nullable
    @JsonProperty(CorrelationRule.FIELD_STATE_LOGIC)
    public abstract CorrelationRule.StateLogic stateLogic();

    /**
     * Required, like id. A pack without event_creator_equals fails to build.
     */
    @JsonProperty(CorrelationRule.FIELD_EVENT_CREATOR_EQUALS)
    public abstract ValueReference eventCreatorEquals();

    @Nullable
    @JsonProperty(CorrelationRule.FIELD_OCCURRENCE)
    public abstract ValueReference occurrence();

    /**
     * A Joda Period, nullable, so a rule without not_for_period builds.
     */
    @Nullable
    @JsonProperty(CorrelationRule.FIELD_NOT_FOR_PERIOD)
    public abstract Period notForPeriod();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * The factory Jackson calls first, before it applies each JSON field to the setter with
         * the same key. builder() delegates here, so code and JSON start from the same empty
         * builder.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_CorrelationRuleEntity.Builder();
        }

        @JsonProperty(CorrelationRule.FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(CorrelationRule.FIELD_STATE_LOGIC)
        public abstract Builder stateLogic(CorrelationRule.StateLogic stateLogic);

        @JsonProperty(CorrelationRule.FIELD_EVENT_CREATOR_EQUALS)
        public abstract Builder eventCreatorEquals(ValueReference eventCreatorEquals);

        @JsonProperty(CorrelationRule.FIELD_OCCURRENCE)
        public abstract Builder occurrence(ValueReference occurrence);

        @JsonProperty(CorrelationRule.FIELD_NOT_FOR_PERIOD)
        public abstract Builder notForPeriod(Period notForPeriod);

        /**
         * Fails with IllegalStateException when id or eventCreatorEquals was never set.
         */
        public abstract CorrelationRuleEntity build();
    }
}
