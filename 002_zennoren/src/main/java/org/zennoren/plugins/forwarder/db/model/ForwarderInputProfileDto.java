/*
 * Holds one input profile as stored in forwarder_input_profiles and read or written as JSON, built
 * through its Builder, which Jackson also uses to read it. Unlike ForwarderInputDto, the builder
 * sets no defaults, so title, description and createdAt must all be set or build fails.
 * ForwarderContextService passes on only its id and title; the title is also the field that
 * profile searches match and sort by.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.database.BuildableMongoEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A named set of inputs that is assigned to forwarders.
 */
@JsonAutoDetect
@JsonDeserialize(builder = ForwarderInputProfileDto.Builder.class)
@AutoValue
public abstract class ForwarderInputProfileDto implements BuildableMongoEntity<ForwarderInputProfileDto, ForwarderInputProfileDto.Builder> {
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String CREATED_AT = "created_at";

    @JsonProperty(ID)
    @Id
    @ObjectId
    @Nullable
    @Override
    public abstract String id();

    @JsonProperty(TITLE)
    public abstract String title();

    @JsonProperty(DESCRIPTION)
    public abstract String description();

    @JsonProperty(CREATED_AT)
    public abstract DateTime createdAt();

    public static Builder builder() {
        return Builder.create();
    }

    @Override
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder implements BuildableMongoEntity.Builder<ForwarderInputProfileDto, Builder> {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ForwarderInputProfileDto.Builder();
        }

        @Override
        @JsonProperty(ID)
        @Id
        @ObjectId
        public abstract Builder id(String id);

        @JsonProperty(TITLE)
        public abstract Builder title(String title);

        @JsonProperty(DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @Override
        public abstract ForwarderInputProfileDto build();
    }
}
