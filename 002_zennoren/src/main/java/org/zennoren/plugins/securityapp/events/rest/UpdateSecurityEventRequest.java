/*
 * Fields a client sends to change a security event. JSON goes through the same Builder that
 * builder() returns, so both start with status preset, and owner and notes may stay null.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import jakarta.annotation.Nullable;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The new status, owner and notes of a security event; the status is NEW unless given.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = UpdateSecurityEventRequest.Builder.class)
public abstract class UpdateSecurityEventRequest implements SecurityEventRequest {
    @JsonProperty("status")
    public abstract SecurityEvent.Status status();

    @JsonProperty("owner")
    @Nullable
    public abstract String owner();

    @JsonProperty("notes")
    @Nullable
    public abstract String notes();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Because the default is set before any setter runs, a caller or JSON body that names
            // a status overrides it.
            return new AutoValue_UpdateSecurityEventRequest.Builder()
                    .status(SecurityEvent.Status.NEW);
        }

        @JsonProperty("status")
        public abstract Builder status(SecurityEvent.Status status);

        @JsonProperty("owner")
        public abstract Builder owner(@Nullable String owner);

        @JsonProperty("notes")
        public abstract Builder notes(@Nullable String notes);

        /**
         * Returns the notes set so far, or null if none were set. addNotes reads it so that it
         * appends instead of overwriting.
         */
        @Nullable
        abstract String notes();

        /** Adds the notes after the notes set so far, on a new line. */
        public Builder addNotes(String notes) {
            final String current = notes();
            // For example, current "seen twice" plus "escalated" gives "seen twice\nescalated". A
            // current value of null, "" or "   " is dropped, and only the new text is kept.
            return notes(current == null || current.isBlank() ? notes : current + "\n" + notes);
        }

        public abstract UpdateSecurityEventRequest build();
    }
}
