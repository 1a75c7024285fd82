/*
 * Request body for creating an investigation: a required name plus optional priority, status,
 * assignee and notes, each bound to a JSON key. Jackson builds it through create() and the
 * annotated setters, and build() fails if "name" was never given.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonDeserialize(builder = CreateInvestigationRequest.Builder.class)
@AutoValue
public abstract class CreateInvestigationRequest {

    @JsonProperty("name")
    public abstract String name();

    @Nullable
    @JsonProperty("priority")
    public abstract Integer priority();

    @Nullable
    @JsonProperty("status")
    public abstract String status();

    @Nullable
    @JsonProperty("assigned_to")
    public abstract String assignedTo();

    /**
     * The accessor is note(), but the JSON key is "notes", and the setter uses the same key.
     */
    @Nullable
    @JsonProperty("notes")
    public abstract String note();


    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty("name")
        public abstract Builder name(String name);

        @Nullable
        @JsonProperty("priority")
        public abstract Builder priority(Integer priority);

        @Nullable
        @JsonProperty("status")
        public abstract Builder status(String status);

        @Nullable
        @JsonProperty("assigned_to")
        public abstract Builder assignedTo(String userId);

        @Nullable
        @JsonProperty("notes")
        public abstract Builder note(String note);

        @JsonCreator
        public static Builder create() {
            return new AutoValue_CreateInvestigationRequest.Builder();
        }

        public abstract CreateInvestigationRequest build();
    }
}
