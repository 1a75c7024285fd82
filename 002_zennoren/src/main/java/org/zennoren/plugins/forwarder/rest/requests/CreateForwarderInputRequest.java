/*
 * Request body for an input entry: title, type and a free-form configuration map. Jackson reads it
 * through the nested Builder: it starts at Builder.create(), calls the setters named by the same
 * key constants as the getters, then calls build().
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;

/**
 * Body of a request that creates or updates an input of an input profile.
 */
@JsonAutoDetect
@JsonDeserialize(builder = CreateForwarderInputRequest.Builder.class)
@AutoValue
public abstract class CreateForwarderInputRequest {
    /**
     * Shared by the getters and the builder setters, so both directions of JSON mapping use
     * identical keys. Renaming one constant renames the key on both sides.
     */
    private static final String TITLE = "title";
    private static final String TYPE = "type";
    private static final String CONFIGURATION = "configuration";

    @JsonProperty(TITLE)
    public abstract String title();

    @JsonProperty(TYPE)
    public abstract String type();

    /**
     * Values are untyped Objects, so each entry holds whatever Jackson produced for that JSON
     * value.
     */
    @JsonProperty(CONFIGURATION)
    public abstract Map<String, Object> configuration();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_CreateForwarderInputRequest.Builder();
        }

        @JsonProperty(TITLE)
        public abstract Builder title(String title);

        @JsonProperty(TYPE)
        public abstract Builder type(String type);

        @JsonProperty(CONFIGURATION)
        public abstract Builder configuration(Map<String, Object> configuration);

        public abstract CreateForwarderInputRequest build();
    }
}
