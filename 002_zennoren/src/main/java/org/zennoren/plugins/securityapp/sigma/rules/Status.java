/*
 * Lifecycle status of a Sigma rule. Jackson reads it case-insensitively, keeps null as null, and
 * writes the upper-case constant name.
 */
package org.zennoren.plugins.securityapp.sigma.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

public enum Status {
    STABLE,
    TEST,
    EXPERIMENTAL,
    DEPRECATED,
    UNSUPPORTED;

    @JsonCreator
    public static Status fromString(String value) {
        if (value == null) {
            return null;
        }

        // Text that names no constant, such as "draft", makes valueOf throw
        // IllegalArgumentException.
        return Status.valueOf(value.toUpperCase(Locale.ROOT));
    }

    @JsonValue
    public String serialize() {
        return name();
    }
}
