/*
 * Pairs an id with a type string, both required. Jackson builds it through Builder.create(), and
 * build() fails if either is missing.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@JsonDeserialize(builder = RelatedRule.Builder.class)
@AutoValue
public abstract class RelatedRule {
    /**
     * Private here, unlike the public key constants in sibling classes, so other code cannot refer
     * to them.
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_TYPE = "type";

    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        public abstract RelatedRule build();

        /**
         * The only way to start a builder, since neither builder() nor toBuilder() is declared.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_RelatedRule.Builder();
        }
    }
}
