/*
 * One field match within a search: a field name, an optional list of modifiers, and the values to
 * match. values is kept as a raw Jackson JsonNode, so a scalar, an array or an object all fit, and
 * the code that reads it decides how to interpret it.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

@JsonDeserialize(builder = SearchIdentifier.Builder.class)
@AutoValue
public abstract class SearchIdentifier {
    public static final String FIELD = "field";
    public static final String MODIFIERS = "modifiers";
    public static final String VALUES = "values";

    @JsonProperty(FIELD)
    public abstract String field();

    /**
     * Null when none were given, so readers must handle null as well as an empty list.
     */
    @Nullable
    @JsonProperty(MODIFIERS)
    public abstract List<String> modifiers();

    /**
     * Required. Left untyped, so no conversion or validation of the values happens here.
     */
    @JsonProperty(VALUES)
    public abstract JsonNode values();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD)
        public abstract Builder field(String field);

        @JsonProperty(MODIFIERS)
        public abstract Builder modifiers(List<String> modifiers);

        @JsonProperty(VALUES)
        public abstract Builder values(JsonNode values);

        public abstract SearchIdentifier build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_SearchIdentifier.Builder();
        }
    }
}
