/*
 * Holds one forwarder input as stored in forwarder_inputs and as read or written as JSON, an
 * immutable value made through its Builder. Jackson reads it by calling Builder.create and the
 * annotated setters, so a document without a version gets the builder's default of 1. The string
 * constants name both the JSON properties and the fields the DB services filter and sort on, so
 * renaming one changes the stored format and every query that uses it. ForwarderInputFactory
 * copies id, title, type, version and configuration into the configuration sent to forwarders.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import jakarta.annotation.Nullable;

import java.util.Map;

import org.graylog2.database.BuildableMongoEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An input of an input profile: every forwarder that has the profile runs it.
 */
@JsonAutoDetect
@JsonDeserialize(builder = ForwarderInputDto.Builder.class)
@AutoValue
public abstract class ForwarderInputDto implements BuildableMongoEntity<ForwarderInputDto, ForwarderInputDto.Builder> {
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String VERSION = "version";
    public static final String INPUT_PROFILE_ID = "input_profile_id";
    public static final String CREATED_AT = "created_at";
    public static final String CONFIGURATION = "configuration";
    public static final String TYPE = "type";

    @JsonProperty(ID)
    @Id
    @ObjectId
    @Nullable
    @Override
    public abstract String id();

    @JsonProperty(TITLE)
    public abstract String title();

    @JsonProperty(VERSION)
    public abstract int version();

    @JsonProperty(INPUT_PROFILE_ID)
    public abstract String inputProfileId();

    @JsonProperty(CREATED_AT)
    public abstract DateTime createdAt();

    @JsonProperty(CONFIGURATION)
    public abstract Map<String, Object> configuration();

    @JsonProperty(TYPE)
    public abstract String type();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Gives a builder holding every value of this input, for making a changed copy such as one
     * with a raised version.
     */
    @Override
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder implements BuildableMongoEntity.Builder<ForwarderInputDto, Builder> {
        @JsonCreator
        public static Builder create() {
            // A new input starts at version 1; every update raises it by one.
            return new AutoValue_ForwarderInputDto.Builder().version(1);
        }

        @Override
        @JsonProperty(ID)
        @Id
        @ObjectId
        public abstract Builder id(String id);

        @JsonProperty(TITLE)
        public abstract Builder title(String title);

        @JsonProperty(VERSION)
        public abstract Builder version(int version);

        @JsonProperty(INPUT_PROFILE_ID)
        public abstract Builder inputProfileId(String inputProfileId);

        @JsonProperty(CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(CONFIGURATION)
        public abstract Builder configuration(Map<String, Object> configuration);

        @JsonProperty(TYPE)
        public abstract Builder type(String type);

        @Override
        public abstract ForwarderInputDto build();
    }
}
