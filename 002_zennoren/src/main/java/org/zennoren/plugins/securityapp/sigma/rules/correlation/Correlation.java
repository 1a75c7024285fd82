/*
 * Models the correlation object as an immutable value that Jackson reads through its builder,
 * skipping unknown keys. type, rules and timespan are not @Nullable, so the AutoValue builder
 * requires them. groupBy and condition may stay null, as they do for rules without grouping or
 * temporal rules without a condition. SigmaCorrelationRuleParser fills the same builder from a
 * tree and uses these key constants.
 */
package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The "correlation" object of a Sigma correlation rule: its type, the rules (ids or names) it
 * correlates, the group-by fields, the time span and, for count types, the condition.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = Correlation.Builder.class)
@AutoValue
public abstract class Correlation {
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_RULES = "rules";
    /**
     * The key is hyphenated while the accessor is groupBy, so only the constant links the two.
     */
    public static final String FIELD_GROUP_BY = "group-by";
    public static final String FIELD_TIMESPAN = "timespan";
    public static final String FIELD_CONDITION = "condition";

    @JsonProperty(FIELD_TYPE)
    public abstract CorrelationType type();

    @JsonProperty(FIELD_RULES)
    public abstract List<String> rules();

    /**
     * Because this is a set, the parser's LinkedHashSet keeps the written order and drops a
     * repeated field.
     */
    @Nullable
    @JsonProperty(FIELD_GROUP_BY)
    public abstract Set<String> groupBy();

    /**
     * Kept as raw text; nothing in these types parses or checks the span.
     */
    @JsonProperty(FIELD_TIMESPAN)
    public abstract String timespan();

    @Nullable
    @JsonProperty(FIELD_CONDITION)
    public abstract Condition condition();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(CorrelationType type);

        @JsonProperty(FIELD_RULES)
        public abstract Builder rules(List<String> rules);

        @JsonProperty(FIELD_GROUP_BY)
        public abstract Builder groupBy(Set<String> groupBy);

        @JsonProperty(FIELD_TIMESPAN)
        public abstract Builder timespan(String timespan);

        @JsonProperty(FIELD_CONDITION)
        public abstract Builder condition(Condition condition);

        public abstract Correlation build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_Correlation.Builder();
        }
    }
}
