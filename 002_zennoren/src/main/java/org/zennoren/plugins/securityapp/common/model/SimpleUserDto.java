/*
 * Declares the user value offered when picking an owner or assignee: a required id and full name,
 * with full_name as the JSON name. Jackson reads it through Builder.create, the two setters and
 * build. Missing values are rejected by the setters or by build.
 */
package org.zennoren.plugins.securityapp.common.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

/**
 * A user as offered for picking an owner or assignee: id and full name.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = SimpleUserDto.Builder.class)
public abstract class SimpleUserDto {
    public static final String FIELD_ID = "id";
    public static final String FIELD_FULL_NAME = "full_name";

    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_FULL_NAME)
    public abstract String fullName();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    /**
     * Setting a field to null fails at once, and build fails when id or fullName was never set.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SimpleUserDto.Builder();
        }

        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_FULL_NAME)
        public abstract Builder fullName(String fullName);

        public abstract SimpleUserDto build();
    }
}
