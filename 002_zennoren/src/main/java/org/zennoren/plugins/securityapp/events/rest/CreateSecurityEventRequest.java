/*
 * Request body for creating a security event: an event id plus the status, owner and notes it
 * shares through SecurityEventRequest. Jackson deserializes it through the Builder, starting from
 * the @JsonCreator factory, calling one setter per JSON property and then build; owner and notes
 * may be absent.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

@JsonDeserialize(builder = CreateSecurityEventRequest.Builder.class)
@AutoValue
public abstract class CreateSecurityEventRequest implements SecurityEventRequest {
    /**
     * Each constant names the JSON property on both the getter and the builder setter, so reading
     * and writing use the same key.
     */
    public static final String FIELD_EVENT_ID = "event_id";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_OWNER = "owner";
    public static final String FIELD_NOTES = "notes";

    @JsonProperty(FIELD_EVENT_ID)
    public abstract String eventId();
    @Override
    @JsonProperty(FIELD_STATUS)
    public abstract SecurityEvent.Status status();
    @Override
    @Nullable
    @JsonProperty(FIELD_OWNER)
    public abstract String owner();
    @Override
    @Nullable
    @JsonProperty(FIELD_NOTES)
    public abstract String notes();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Placed on the builder because deserialization runs through it; fields in the JSON with no
     * matching setter are skipped rather than failing the request.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(FIELD_EVENT_ID)
        public abstract Builder eventId(String eventId);
        @JsonProperty(FIELD_STATUS)
        public abstract Builder status(SecurityEvent.Status status);
        @JsonProperty(FIELD_OWNER)
        public abstract Builder owner(String owner);
        @JsonProperty(FIELD_NOTES)
        public abstract Builder notes(String notes);

        public abstract CreateSecurityEventRequest build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_CreateSecurityEventRequest.Builder();
        }
    }
}
