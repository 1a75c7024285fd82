/*
 * Immutable request body for creating a user, assembled through builders and serialized by Jackson
 * into a JSON object with profile, credentials and groupIds keys. Callers build a UserProfile and
 * a Credentials value first, then pass them with the group id set to the outer builder. build()
 * rejects the request if any of the three is left unset, and the password ends up nested two
 * levels deep, at credentials.password.value.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Set;

@AutoValue
public abstract class CreateUserRequest {

    private static final String PROFILE = "profile";
    private static final String CREDENTIALS = "credentials";
    protected static final String GROUP_IDS = "groupIds";

    @JsonProperty(PROFILE)
    public abstract UserProfile profile();

    @JsonProperty(CREDENTIALS)
    public abstract Credentials credentials();

    /**
     * Ids of the groups the new user is added to; an empty set is accepted, but leaving the set
     * unset makes build() fail.
     */
    @JsonProperty(GROUP_IDS)
    public abstract Set<String> groupIds();

    public static Builder builder() {
        return new AutoValue_CreateUserRequest.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder profile(UserProfile profile);

        public abstract Builder credentials(Credentials credentials);

        public abstract Builder groupIds(Set<String> groupIds);

        /**
         * Throws IllegalStateException naming whichever of profile, credentials or groupIds was
         * never set, while a null passed to any setter is rejected at once.
         */
        public abstract CreateUserRequest build();

    }

    @AutoValue
    public abstract static class UserProfile {

        private static final String LOGIN = "login";
        private static final String EMAIL = "email";
        private static final String FIRST_NAME = "firstName";
        private static final String LAST_NAME = "lastName";

        @JsonProperty(LOGIN)
        public abstract String login();

        @JsonProperty(EMAIL)
        public abstract String email();

        @JsonProperty(FIRST_NAME)
        public abstract String firstName();

        @JsonProperty(LAST_NAME)
        public abstract String lastName();

        public static Builder builder() {
            return new AutoValue_CreateUserRequest_UserProfile.Builder();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            public abstract Builder login(String login);

            public abstract Builder email(String email);

            public abstract Builder firstName(String firstName);

            public abstract Builder lastName(String lastName);

            /**
             * All four profile fields are required, so a profile missing lastName fails here
             * rather than producing a partial request.
             */
            public abstract UserProfile build();
        }
    }

    @AutoValue
    public abstract static class Credentials {

        private static final String PASSWORD = "password";

        @JsonProperty(PASSWORD)
        public abstract Value password();

        /**
         * Wraps the plain string in a Value, so create("pw") serializes as
         * {"password":{"value":"pw"}}.
         */
        public static Credentials create(String password) {
            // currently only password is supported for the credentials
            return new AutoValue_CreateUserRequest_Credentials(Value.create(password));
        }

        @AutoValue
        public abstract static class Value {

            private static final String VALUE = "value";

            @JsonProperty(VALUE)
            public abstract String value();

            public static Value create(String password) {
                return new AutoValue_CreateUserRequest_Credentials_Value(password);
            }
        }
    }
}
