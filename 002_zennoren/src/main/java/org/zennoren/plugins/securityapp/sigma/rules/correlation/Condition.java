/*
 * Holds the numeric comparisons of a correlation condition and an optional field name as an
 * immutable value that Jackson reads through its builder. Jackson calls Builder.create, then the
 * setter whose @JsonProperty matches each key, then build, and it skips unknown keys. Every
 * property is @Nullable, so build succeeds even for an empty object, and nothing here checks how
 * many operators are set.
 */
package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * The condition of an event or value count correlation: one or two comparisons of the count with a
 * number, and for value counts the field whose distinct values are counted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = Condition.Builder.class)
@AutoValue
public abstract class Condition {
    /**
     * SigmaCorrelationRuleParser also uses these key constants for its lookups, its operator list
     * and its error texts, so renaming one changes all of them at once.
     */
    public static final String FIELD_FIELD = "field";
    public static final String FIELD_GT = "gt";
    public static final String FIELD_GTE = "gte";
    public static final String FIELD_LT = "lt";
    public static final String FIELD_LTE = "lte";
    public static final String FIELD_EQ = "eq";

    @Nullable
    @JsonProperty(FIELD_FIELD)
    public abstract String field();

    @Nullable
    @JsonProperty(FIELD_GT)
    public abstract Long gt();

    @Nullable
    @JsonProperty(FIELD_GTE)
    public abstract Long gte();

    @Nullable
    @JsonProperty(FIELD_LT)
    public abstract Long lt();

    @Nullable
    @JsonProperty(FIELD_LTE)
    public abstract Long lte();

    @Nullable
    @JsonProperty(FIELD_EQ)
    public abstract Long eq();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_FIELD)
        public abstract Builder field(String field);

        @JsonProperty(FIELD_GT)
        public abstract Builder gt(Long gt);

        @JsonProperty(FIELD_GTE)
        public abstract Builder gte(Long gte);

        @JsonProperty(FIELD_LT)
        public abstract Builder lt(Long lt);

        @JsonProperty(FIELD_LTE)
        public abstract Builder lte(Long lte);

        @JsonProperty(FIELD_EQ)
        public abstract Builder eq(Long eq);

        public abstract Condition build();

        /**
         * Jackson starts deserialization from this empty builder, and builder() returns the same
         * kind of empty builder.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_Condition.Builder();
        }
    }
}
