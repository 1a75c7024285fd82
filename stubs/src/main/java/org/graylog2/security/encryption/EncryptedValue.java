// Stand-in for the host server's encrypted value: the server that loads the plug-ins is not part of this project.
package org.graylog2.security.encryption;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A secret as stored: the cipher text and its salt. isKeepValue and isDeleteValue mark an update
 * that keeps or deletes the stored secret instead of giving a new one.
 */
public record EncryptedValue(@JsonProperty("encrypted_value") String value,
                             @JsonProperty("salt") String salt,
                             boolean isKeepValue,
                             boolean isDeleteValue) {
    public static Builder builder() {
        return new Builder();
    }

    /** A value that holds no secret. */
    public static EncryptedValue createUnset() {
        return builder().build();
    }

    /** Whether a secret is stored. */
    public boolean isSet() {
        return value != null && !value.isEmpty() && salt != null && !salt.isEmpty();
    }

    public static final class Builder {
        private String value = "";
        private String salt = "";
        private boolean isKeepValue;
        private boolean isDeleteValue;

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder salt(String salt) {
            this.salt = salt;
            return this;
        }

        public Builder isKeepValue(boolean isKeepValue) {
            this.isKeepValue = isKeepValue;
            return this;
        }

        public Builder isDeleteValue(boolean isDeleteValue) {
            this.isDeleteValue = isDeleteValue;
            return this;
        }

        public EncryptedValue build() {
            return new EncryptedValue(value, salt, isKeepValue, isDeleteValue);
        }
    }
}
