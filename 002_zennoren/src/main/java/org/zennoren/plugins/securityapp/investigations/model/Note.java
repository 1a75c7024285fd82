/*
 * Immutable note value that Jackson builds through Builder. The FIELD_ constants are the JSON
 * property names shared by the getters and setters. All four properties are required: setters
 * reject null, and build rejects any property that was never set.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * A note on an investigation: its text, who wrote it and when.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = Note.Builder.class)
public abstract class Note {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_CREATED_BY = "created_by";
    public static final String FIELD_CONTENT = "content";

    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_CREATED_AT)
    public abstract DateTime createdAt();

    @JsonProperty(FIELD_CREATED_BY)
    public abstract String createdBy();

    @JsonProperty(FIELD_CONTENT)
    public abstract String content();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Starts with no fields set. There is no default id or time, so callers supply both.
            return new AutoValue_Note.Builder();
        }

        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(FIELD_CREATED_BY)
        public abstract Builder createdBy(String createdBy);

        @JsonProperty(FIELD_CONTENT)
        public abstract Builder content(String content);

        public abstract Note build();
    }
}
