/*
 * Describes the business-service section of a lookup result: a found flag plus optional text
 * fields for category, name, description, explanation, last update, reference and trust level.
 * Jackson builds it through the nested Builder, which ignores unknown JSON keys. Its @JsonCreator
 * factory delegates to builder(), which presets found to false. The FIELD_ constants hold the JSON
 * key of each property and are shared by the accessor and setter annotations, so serialization and
 * deserialization use the same names.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonTypeName("BusinessServiceIntelligence")
@JsonDeserialize(builder = BusinessServiceIntelligence.Builder.class)
@AutoValue
public abstract class BusinessServiceIntelligence {

    public static final String FIELD_RIOT = "riot";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_EXPLANATION = "explanation";
    public static final String FIELD_LAST_UPDATED = "last_updated";
    public static final String FIELD_REFERENCE = "reference";
    public static final String FIELD_TRUST_LEVEL = "trust_level";

    /**
     * Deserialization enters here through Builder.create(), so the preset also applies to parsed
     * responses.
     */
    public static Builder builder() {
        // "found" defaults to false when absent from the response
        return new AutoValue_BusinessServiceIntelligence.Builder()
                .found(false);
    }

    /**
     * found is a primitive boolean and cannot be null. If the JSON has no "found" key, it keeps
     * the preset false.
     */
    @JsonProperty("found")
    public abstract boolean found();
    /**
     * Each text field is nullable, so a response that leaves it out still builds, and the accessor
     * returns null.
     */
    @JsonProperty(FIELD_CATEGORY)
    @Nullable
    public abstract String category();
    @JsonProperty(FIELD_NAME)
    @Nullable
    public abstract String name();
    @JsonProperty(FIELD_DESCRIPTION)
    @Nullable
    public abstract String description();
    @JsonProperty(FIELD_EXPLANATION)
    @Nullable
    public abstract String explanation();
    @JsonProperty(FIELD_LAST_UPDATED)
    @Nullable
    public abstract String lastUpdated();
    @JsonProperty(FIELD_REFERENCE)
    @Nullable
    public abstract String reference();
    @JsonProperty(FIELD_TRUST_LEVEL)
    @Nullable
    public abstract String trustLevel();

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * This must return builder() rather than a bare builder instance, or the found default
         * would be skipped for JSON input.
         */
        @JsonCreator
        public static Builder create() {
            return BusinessServiceIntelligence.builder();
        }

        @JsonProperty("found")
        public abstract Builder found(boolean found);
        @JsonProperty(FIELD_CATEGORY)
        public abstract Builder category(String category);
        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);
        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);
        @JsonProperty(FIELD_EXPLANATION)
        public abstract Builder explanation(String explanation);
        @JsonProperty(FIELD_LAST_UPDATED)
        public abstract Builder lastUpdated(String lastUpdated);
        @JsonProperty(FIELD_REFERENCE)
        public abstract Builder reference(String reference);
        @JsonProperty(FIELD_TRUST_LEVEL)
        public abstract Builder trustLevel(String trustLevel);

        /**
         * Called by Jackson after all present keys have been applied to the builder.
         */
        public abstract BusinessServiceIntelligence build();
    }
}
