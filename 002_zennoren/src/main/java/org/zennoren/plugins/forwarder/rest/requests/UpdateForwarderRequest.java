/*
 * Holds the JSON body for updating a forwarder as an immutable AutoValue object. Jackson builds it
 * by calling Builder.create(), passing each JSON key to the builder setter marked with the same
 * constant, and then calling build(). title is the only required value, because AutoValue's
 * build() throws IllegalStateException if it was never set. The three Optional properties default
 * to Optional.empty() when their keys are absent.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

@JsonAutoDetect
@JsonDeserialize(builder = UpdateForwarderRequest.Builder.class)
@AutoValue
public abstract class UpdateForwarderRequest {

    /**
     * Each key constant marks both a getter and its builder setter, so reading and writing use one
     * JSON name.
     */
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String HOSTNAME = "hostname";
    private static final String INPUT_PROFILE_ID = "input_profile_id";

    @JsonProperty(TITLE)
    public abstract String title();

    @JsonProperty(DESCRIPTION)
    public abstract Optional<String> description();

    @JsonProperty(HOSTNAME)
    public abstract Optional<String> hostname();

    @JsonProperty(INPUT_PROFILE_ID)
    public abstract Optional<String> inputProfileId();

    public static Builder builder() {
        return new AutoValue_UpdateForwarderRequest.Builder();
    }

    @AutoValue.Builder
    public static abstract class Builder {

        /**
         * Jackson uses this factory as the starting point for deserialization; it returns a fresh
         * builder with no values set.
         */
        @JsonCreator
        public static Builder create () {
            return new AutoValue_UpdateForwarderRequest.Builder();
        }

        @JsonProperty(TITLE)
        public abstract Builder title(String title);

        @JsonProperty(DESCRIPTION)
        public abstract Builder description(Optional<String> description);

        @JsonProperty(HOSTNAME)
        public abstract Builder hostname(Optional<String> hostname);

        @JsonProperty(INPUT_PROFILE_ID)
        public abstract Builder inputProfileId(Optional<String> inputProfileId);

        public abstract UpdateForwarderRequest build();
    }
}
