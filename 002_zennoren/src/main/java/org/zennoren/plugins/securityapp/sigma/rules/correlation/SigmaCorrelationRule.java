/*
 * Represents a whole Sigma correlation rule: the shared rule properties declared by SigmaRule plus
 * one Correlation. SigmaCorrelationRuleParser builds it, or Jackson reads it back from stored JSON
 * through the builder. The builder's setter keys come from constants inherited from SigmaRule.
 * toBuilder returns a builder holding this rule's values, so a changed copy can be made without
 * touching the original.
 */
package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.joda.time.DateTime;

/**
 * A parsed Sigma correlation rule: the common rule fields and its correlation object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = SigmaCorrelationRule.Builder.class)
@AutoValue
public abstract class SigmaCorrelationRule implements SigmaRule {
    /**
     * The two constants share their text but play different roles. CORRELATION_TYPE is the value
     * stored in the type property, and FIELD_CORRELATION is the key under which the correlation
     * object sits.
     */
    public static final String CORRELATION_TYPE = "correlation";
    public static final String FIELD_CORRELATION = "correlation";

    @JsonProperty(FIELD_CORRELATION)
    public abstract Correlation correlation();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    /**
     * The builder also skips unknown keys, so extra source keys do not fail deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_STATUS)
        public abstract Builder status(Status status);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_AUTHOR)
        public abstract Builder author(String author);

        @JsonProperty(FIELD_REFERENCES)
        public abstract Builder references(List<String> references);

        @JsonProperty(FIELD_DATE)
        public abstract Builder date(DateTime date);

        @JsonProperty(FIELD_MODIFIED)
        public abstract Builder modified(DateTime modified);

        @JsonProperty(FIELD_FALSE_POSITIVES)
        public abstract Builder falsePositives(List<String> falsePositives);

        @JsonProperty(FIELD_LEVEL)
        public abstract Builder level(Level level);

        @JsonProperty(FIELD_TAGS)
        public abstract Builder tags(List<String> tags);

        @JsonProperty(FIELD_CORRELATION)
        public abstract Builder correlation(Correlation correlation);

        public abstract SigmaCorrelationRule build();

        /**
         * Type is preset to "correlation", as detection rules preset theirs.
         */
        @JsonCreator
        public static Builder create() {
            // Jackson also enters through create, so stored JSON without a type still gets
            // "correlation", while a type key in the JSON goes through type and replaces the
            // preset.
            return new AutoValue_SigmaCorrelationRule.Builder().type(CORRELATION_TYPE);
        }
    }
}
