/*
 * Jackson target for a single user record, reading id, status and a profile holding first, last
 * and display names. Each level deserializes through a builder from its @JsonCreator factory,
 * ignores unknown keys and ends in build(). The three outer fields are required, while every name
 * field is Optional, so a profile with no names at all still yields a value.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

@JsonDeserialize(builder = UserResponse.Builder.class)
@AutoValue
public abstract class UserResponse {

    private static final String ID = "id";
    private static final String STATUS = "status";
    private static final String PROFILE = "profile";

    @JsonProperty(ID)
    public abstract String id();

    /**
     * Kept as the raw string from the server, with no set of allowed values enforced here.
     */
    @JsonProperty(STATUS)
    public abstract String status();

    @JsonProperty(PROFILE)
    public abstract UserProfile profile();

    public static Builder builder() {
        return new AutoValue_UserResponse.Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_UserResponse.Builder();
        }

        @JsonProperty(ID)
        public abstract Builder id(String id);

        @JsonProperty(STATUS)
        public abstract Builder status(String status);

        @JsonProperty(PROFILE)
        public abstract Builder profile(UserProfile profile);

        /**
         * Fails with IllegalStateException when id, status or profile is missing from the JSON,
         * which aborts deserialization of the whole record.
         */
        public abstract UserResponse build();
    }

    @JsonDeserialize(builder = UserProfile.Builder.class)
    @AutoValue
    public abstract static class UserProfile {

        private static final String FIRST_NAME = "firstName";
        private static final String LAST_NAME = "lastName";
        private static final String DISPLAY_NAME = "displayName";

        @JsonProperty(FIRST_NAME)
        public abstract Optional<String> firstName();

        @JsonProperty(LAST_NAME)
        public abstract Optional<String> lastName();

        @JsonProperty(DISPLAY_NAME)
        public abstract Optional<String> displayName();

        public static Builder builder() {
            return new AutoValue_UserResponse_UserProfile.Builder();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_UserResponse_UserProfile.Builder();
            }

            /**
             * A JSON null and a missing key both end up as Optional.empty(); {"firstName":"X"}
             * yields Optional.of("X"), with lastName and displayName empty.
             */
            @JsonProperty(FIRST_NAME)
            public abstract Builder firstName(@Nullable String firstName);

            @JsonProperty(LAST_NAME)
            public abstract Builder lastName(@Nullable String lastName);

            @JsonProperty(DISPLAY_NAME)
            public abstract Builder displayName(@Nullable String displayName);

            public abstract UserProfile build();
        }
    }
}
