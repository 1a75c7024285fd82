/*
 * Wraps a rendering failure from the Chrome driver together with any browser log lines captured at
 * the time. getMessage() builds a message from the base message, those log lines and the cause's
 * own message.
 */
package org.zennoren.plugins.report.render.pdf;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.report.render.RenderException;

public class ChromeDriverException extends RenderException {
    private static final String BROWSER_LOGS_PREFIX = "\t[BROWSER]: ";

    private final Optional<List<String>> browserLogs;

    public ChromeDriverException(String message, Optional<List<String>> browserLogs, Throwable cause) {
        super(message, cause);
        this.browserLogs = browserLogs;
    }

    @Override
    public String getMessage() {
        // An absent Optional prints "<UNAVAILABLE>" and an empty list prints "<EMPTY>". The
        // cause's message is read directly, so this exception must be built with a cause.
        return super.getMessage() + "\n Browser logs: " + (browserLogs()
                .map(logs -> logs.isEmpty()? "<EMPTY>" : annotateBrowserLogs(logs))
                .orElse("<UNAVAILABLE>"))
                + "\nRoot Cause: " + getCause().getMessage();
    }

    private String annotateBrowserLogs(List<String> logs) {
        // Each line gets the tab-indented tag, e.g. ["a","b"] becomes "\t[BROWSER]: a\n
        // \t[BROWSER]: b".
        return BROWSER_LOGS_PREFIX + String.join("\n "+ BROWSER_LOGS_PREFIX, logs);
    }

    private Optional<List<String>> browserLogs() {
        return browserLogs;
    }

}
