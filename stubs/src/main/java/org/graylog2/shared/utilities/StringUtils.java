// Stand-in for the host server's string helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.utilities;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    /** Uppercases with a fixed locale. */
    public static String toUpperCase(String value) {
        return value.toUpperCase(Locale.ROOT);
    }

    /** Lowercases with a fixed locale. */
    public static String toLowerCase(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    /** The value, or IllegalArgumentException with the message when it is null or blank. */
    public static String requireNonBlank(String value) {
        return requireNonBlank(value, "Value cannot be blank");
    }

    public static String requireNonBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /** The values, each split at commas, trimmed, without empty parts: ["a,b", "c"] gives [a, b, c]. */
    public static java.util.Set<String> splitByComma(java.util.Collection<String> values) {
        final java.util.Set<String> result = new java.util.LinkedHashSet<>();
        if (values != null) {
            for (String value : values) {
                if (value != null) {
                    for (String part : value.split(",")) {
                        if (!part.isBlank()) {
                            result.add(part.trim());
                        }
                    }
                }
            }
        }
        return result;
    }

    /** String.format with a fixed locale, so the result does not depend on the server's locale. */
    public static String f(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }
}
