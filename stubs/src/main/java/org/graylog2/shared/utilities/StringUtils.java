// Stand-in for the host server's string helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.utilities;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    /** String.format with a fixed locale, so the result does not depend on the server's locale. */
    public static String f(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }
}
