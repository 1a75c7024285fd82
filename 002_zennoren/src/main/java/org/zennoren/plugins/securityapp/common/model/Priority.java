/*
 * Declares the immutable priority value and how it maps to JSON and Mongo. Jackson reads it by
 * calling Builder.create, then the annotated setters, then build. The FIELD_ constants name the
 * stored fields and are the names GenericDBPriorityService queries and updates by.
 */
package org.zennoren.plugins.securityapp.common.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A priority of investigations or assets: a rank (1 is the highest) and its text.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = Priority.Builder.class)
public abstract class Priority implements MongoEntity {
    /**
     * Keep these in step with the JsonProperty names, since database filters and updates use them
     * directly.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_TEXT = "text";

    /**
     * Marked as the Mongo document id, stored as an ObjectId; nullable when a priority is built
     * without one.
     */
    @Id
    @ObjectId
    @JsonProperty(FIELD_ID)
    @Nullable
    @Override
    public abstract String id();

    @JsonProperty(FIELD_PRIORITY)
    public abstract int priority();

    @JsonProperty(FIELD_TEXT)
    public abstract String text();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    /**
     * Also the Jackson entry point; create is the JsonCreator, and build rejects a missing rank or
     * text.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_Priority.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_PRIORITY)
        public abstract Builder priority(int priority);

        @JsonProperty(FIELD_TEXT)
        public abstract Builder text(String text);

        public abstract Priority build();
    }
}
