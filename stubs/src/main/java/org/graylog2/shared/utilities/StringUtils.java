// Stand-in for the host server's string helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.utilities;

import com.google.common.base.Splitter;

import java.util.Locale;
import java.util.Objects;

public final class StringUtils {
    private static final Splitter COMMA = Splitter.on(',').trimResults().omitEmptyStrings();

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
            values.stream().filter(Objects::nonNull).forEach(value -> result.addAll(COMMA.splitToList(value)));
        }
        return result;
    }

    /** String.format with a fixed locale, so the result does not depend on the server's locale. */
    public static String f(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }
}
