/*
 * Immutable request body carrying only a new password, serialized by Jackson as
 * {"credentials":{"password":{"value":...}}}. Credentials.create wraps the string in a Value, and
 * the outer builder needs that credentials object before build() succeeds.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class SetPasswordRequest {

    private static final String CREDENTIALS = "credentials";

    @JsonProperty(CREDENTIALS)
    public abstract Credentials credentials();

    public static Builder builder() {
        return new AutoValue_SetPasswordRequest.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder credentials(Credentials credentials);

        /**
         * Throws IllegalStateException if credentials was never set.
         */
        public abstract SetPasswordRequest build();

    }

    @AutoValue
    public abstract static class Credentials {

        private static final String PASSWORD = "password";

        @JsonProperty(PASSWORD)
        public abstract Value password();

        /**
         * The shape matches CreateUserRequest.Credentials, but the two are distinct types, so one
         * cannot be passed where the other is expected.
         */
        public static Credentials create(String password) {
            // currently only password is supported for the credentials
            return new AutoValue_SetPasswordRequest_Credentials(Value.create(password));
        }

        @AutoValue
        public abstract static class Value {

            private static final String VALUE = "value";

            @JsonProperty(VALUE)
            public abstract String value();

            public static Value create(String password) {
                return new AutoValue_SetPasswordRequest_Credentials_Value(password);
            }
        }
    }
}
