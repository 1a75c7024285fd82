/*
 * Abstract value type for the change-password body, pairing an old and a new password. Each
 * password is wrapped in a Value, which serializes as an object with a single value property.
 * builder() returns the concrete builder, which requires both passwords before build.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ChangePasswordRequest {
    /**
     * Hold the JSON property names that the annotations below refer to.
     */
    private static final String OLD_PASSWORD = "oldPassword";
    private static final String NEW_PASSWORD = "newPassword";

    @JsonProperty(OLD_PASSWORD)
    public abstract Value oldPassword();

    @JsonProperty(NEW_PASSWORD)
    public abstract Value newPassword();

    public static ChangePasswordRequest.Builder builder() {
        return new AutoValue_ChangePasswordRequest.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder oldPassword(Value oldPassword);
        public abstract Builder newPassword(Value newPassword);
        public abstract ChangePasswordRequest build();
    }

    @AutoValue
    public abstract static class Value {
        private static final String VALUE = "value";

        @JsonProperty(VALUE)
        public abstract String value();

        /**
         * Wraps a password string in a Value for use with the builder's setters.
         */
        public static Value create(String value) {
            return new AutoValue_ChangePasswordRequest_Value(value);
        }
    }
}
