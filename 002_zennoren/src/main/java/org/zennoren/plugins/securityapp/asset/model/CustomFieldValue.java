/*
 * Holds an immutable custom field value: a type tag and a set of values that can be of any object
 * type. Jackson reads it by getting a builder from the create method, setting each property whose
 * JSON key matches, and then calling build.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

/**
 * Custom field value.
 */
@AutoValue
@JsonDeserialize(builder = CustomFieldValue.Builder.class)
public abstract class CustomFieldValue {
    /**
     * Both the getters and the builder setters use these keys, so written and read JSON use the
     * same names.
     */
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_VALUES = "values";

    public enum FieldType {
        STRING,
        DATE,
        NUMBER
    }

    /**
     * Type of the field.
     *
     * @return Type of the field.
     */
    @JsonProperty(FIELD_TYPE)
    public abstract CustomFieldValue.FieldType type();

    /**
     * Custom field values.
     *
     * @return Custom field values.
     */
    @JsonProperty(FIELD_VALUES)
    public abstract ImmutableSet<Object> values();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(FieldType type);

        @JsonProperty(FIELD_VALUES)
        public abstract Builder values(ImmutableSet<Object> values);

        /**
         * Neither property is nullable, so JSON that lacks "type" or "values" makes the AutoValue
         * build fail.
         */
        public abstract CustomFieldValue build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_CustomFieldValue.Builder();
        }
    }
}
