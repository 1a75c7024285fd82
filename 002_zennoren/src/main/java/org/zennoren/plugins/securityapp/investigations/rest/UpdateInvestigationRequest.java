/*
 * Partial update for an investigation: name, archived flag, priority, status and assignee, with
 * "assigned_to" as the JSON key for the assignee. Deserialization runs create(), then the setter
 * for each key present, then build(). Every property is nullable, and archived and priority use
 * boxed types, so an omitted key stays null. A consumer can therefore tell a key that was left out
 * from one set to false or 0.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonDeserialize(builder = UpdateInvestigationRequest.Builder.class)
@AutoValue
public abstract class UpdateInvestigationRequest {
    @Nullable
    @JsonProperty("name")
    public abstract String name();

    @Nullable
    @JsonProperty("archived")
    public abstract Boolean archived();

    @Nullable
    @JsonProperty("priority")
    public abstract Integer priority();

    @Nullable
    @JsonProperty("status")
    public abstract String status();

    @Nullable
    @JsonProperty("assigned_to")
    public abstract String assignedTo();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("archived")
        public abstract Builder archived(Boolean archived);

        @JsonProperty("priority")
        public abstract Builder priority(Integer priority);

        @JsonProperty("status")
        public abstract Builder status(String status);

        @JsonProperty("assigned_to")
        public abstract Builder assignedTo(String assignedTo);

        @JsonCreator
        public static Builder create() {
            return new AutoValue_UpdateInvestigationRequest.Builder();
        }

        public abstract UpdateInvestigationRequest build();
    }
}
