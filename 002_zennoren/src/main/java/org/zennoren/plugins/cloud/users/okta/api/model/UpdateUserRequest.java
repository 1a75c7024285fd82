/*
 * Immutable request body for changing a user's names, serialized as
 * {"profile":{"firstName":...,"lastName":...}}. Callers build the UserProfile first and hand it to
 * the outer builder, and only these two profile fields are sent.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class UpdateUserRequest {

    private static final String PROFILE = "profile";

    @JsonProperty(PROFILE)
    public abstract UserProfile profile();

    public static Builder builder() {
        return new AutoValue_UpdateUserRequest.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder profile(UserProfile profile);

        public abstract UpdateUserRequest build();

    }

    @AutoValue
    public abstract static class UserProfile {

        private static final String FIRST_NAME = "firstName";
        private static final String LAST_NAME = "lastName";

        @JsonProperty(FIRST_NAME)
        public abstract String firstName();

        @JsonProperty(LAST_NAME)
        public abstract String lastName();

        public static Builder builder() {
            return new AutoValue_UpdateUserRequest_UserProfile.Builder();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            public abstract Builder firstName(String firstName);

            public abstract Builder lastName(String lastName);

            /**
             * Both names are required: an update setting only firstName fails here with
             * IllegalStateException, and a null name is rejected by its setter.
             */
            public abstract UserProfile build();
        }
    }
}
