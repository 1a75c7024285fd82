/*
 * Declares the team value offered when picking an owner or assignee: a required id and name.
 * Jackson reads it by calling Builder.create, then the id and name setters, then build. Both the
 * setters and build reject missing values, so the JSON must contain both names.
 */
package org.zennoren.plugins.securityapp.common.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

/**
 * A team as offered for picking an owner or assignee: id and name.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = SimpleTeamDto.Builder.class)
public abstract class SimpleTeamDto {
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";

    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_NAME)
    public abstract String name();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    /**
     * Setting a field to null fails at once, and build fails when id or name was never set.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SimpleTeamDto.Builder();
        }

        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        public abstract SimpleTeamDto build();
    }
}
