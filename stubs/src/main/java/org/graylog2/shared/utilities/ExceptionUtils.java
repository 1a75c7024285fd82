// Stand-in for the host server's exception helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.utilities;

import com.google.common.base.Throwables;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** The message of the innermost cause, or its class name when it has no message. */
    public static String getRootCauseMessage(Throwable t) {
        final Throwable root = Throwables.getRootCause(t);
        return root.getMessage() != null ? root.getMessage() : root.getClass().getName();
    }

    /** The message of the innermost cause, or the exception's own message when that cause has none. */
    public static String getRootCauseOrMessage(Throwable t) {
        final Throwable root = Throwables.getRootCause(t);
        return root.getMessage() != null ? root.getMessage() : t.getMessage();
    }

    /** The exception's message followed by the message of its innermost cause when that differs. */
    public static String formatMessageCause(Throwable t) {
        final String rootCause = getRootCauseMessage(t);
        return t.getMessage() == null || t.getMessage().equals(rootCause) ? rootCause : t.getMessage() + " (" + rootCause + ")";
    }
}
