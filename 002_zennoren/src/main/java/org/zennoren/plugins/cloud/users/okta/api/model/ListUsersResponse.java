/*
 * Jackson target for one user entry in a user listing, reading id, status and the login from the
 * nested profile object. Deserialization goes through the builders: the @JsonCreator factory
 * supplies an empty builder, each known key goes to its annotated setter, unknown keys are
 * skipped, and build() produces the immutable value. The nested UserProfile is read the same way
 * and keeps only login.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@JsonDeserialize(builder = ListUsersResponse.Builder.class)
@AutoValue
public abstract class ListUsersResponse {

    private static final String ID = "id";
    private static final String STATUS = "status";
    private static final String PROFILE = "profile";

    @JsonProperty(ID)
    public abstract String id();

    @JsonProperty(STATUS)
    public abstract String status();

    @JsonProperty(PROFILE)
    public abstract UserProfile profile();

    public static Builder builder() {
        return new AutoValue_ListUsersResponse.Builder();
    }

    /**
     * Ignoring unknown keys matters because the payload can carry more fields than the three
     * mapped here, and by default Jackson fails on the first unmapped key.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ListUsersResponse.Builder();
        }

        @JsonProperty(ID)
        public abstract Builder id(String id);

        @JsonProperty(STATUS)
        public abstract Builder status(String status);

        @JsonProperty(PROFILE)
        public abstract Builder profile(UserProfile profile);

        /**
         * Fails if id, status or profile is absent from the JSON, since none of them is Optional
         * or nullable.
         */
        public abstract ListUsersResponse build();
    }

    @JsonDeserialize(builder = UserProfile.Builder.class)
    @AutoValue
    public abstract static class UserProfile {

        private static final String LOGIN = "login";

        @JsonProperty(LOGIN)
        public abstract String login();

        public static Builder builder() {
            return new AutoValue_ListUsersResponse_UserProfile.Builder();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_ListUsersResponse_UserProfile.Builder();
            }

            @JsonProperty(LOGIN)
            public abstract Builder login(String login);

            public abstract UserProfile build();
        }
    }
}
