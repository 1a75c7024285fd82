/*
 * One bulk update entry: a required id plus optional name, priority, status, assignee and archived
 * flag, each bound to a JSON key. The optional fields are nullable objects, so null marks a field
 * the JSON did not send. Jackson builds instances through create() and the annotated setters.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonDeserialize(builder = BulkUpdateRequest.Builder.class)
@AutoValue
public abstract class BulkUpdateRequest {

    /**
     * The only required property, so build() fails when the JSON omits "id".
     */
    @JsonProperty("id")
    public abstract String id();

    @Nullable
    @JsonProperty("name")
    public abstract String name();

    @Nullable
    @JsonProperty("priority")
    public abstract Integer priority();

    @Nullable
    @JsonProperty("status")
    public abstract String status();

    /**
     * The JSON key is "assigned_to", not the accessor name.
     */
    @Nullable
    @JsonProperty("assigned_to")
    public abstract String assignedTo();

    /**
     * A boxed Boolean, so a missing flag stays null rather than becoming false.
     */
    @Nullable
    @JsonProperty("archived")
    public abstract Boolean archived();


    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("priority")
        public abstract Builder priority(Integer priority);

        @JsonProperty("status")
        public abstract Builder status(String status);

        @JsonProperty("assigned_to")
        public abstract Builder assignedTo(String assignedTo);

        @JsonProperty("archived")
        public abstract Builder archived(Boolean archived);

        @JsonCreator
        public static Builder create() {
            return new AutoValue_BulkUpdateRequest.Builder();
        }

        public abstract BulkUpdateRequest build();
    }

}
