package org.zennoren.plugins.securityapp.sigma.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * Declaration order is part of the format. toValue writes the ordinal, and deserialize indexes
 * values() with it, so reordering or inserting constants changes stored levels.
 */
public enum Level {
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW,
    INFORMATIONAL,
    UNKNOWN;

    @JsonCreator
    public static Level deserialize(Object value) {
        if (value == null) {
            return null;
        }
        // Level given by name, e.g. "level": "high"
        if (value instanceof String strVal) {
            return Level.valueOf(strVal.toUpperCase(Locale.ROOT));
        }

        // Level given as its ordinal, matching the serialized form of toValue()
        if (value instanceof Integer ordinal) {
            // An ordinal outside 0..5 throws ArrayIndexOutOfBoundsException.
            return Level.values()[ordinal];
        }

        // Any other JSON type, such as a long or a float, maps to UNKNOWN.
        return UNKNOWN;
    }
    @JsonValue
    public int toValue() {
        return this.ordinal();
    }
}
