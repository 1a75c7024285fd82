/*
 * Wraps a browser-driving failure together with the browser log lines gathered meanwhile, and
 * folds those lines and the cause's message into getMessage.
 */
package org.zennoren.plugins.report.rest.chromedriver;

import java.util.List;

/**
 * Exception carrying the browser logs collected while the failure happened.
 */
public class ChromeDriverException extends Exception {

    private static final String BROWSER_LOGS_PREFIX = "\t[BROWSER]: ";

    private final List<String> browserLogs;

    public ChromeDriverException(String message, List<String> browserLogs, Throwable cause) {
        super(message, cause);

        this.browserLogs = browserLogs;
    }

    @Override
    public String getMessage() {
        // Example: message "Timeout" with logs ["a", "b"] gives "Timeout", a newline, " Browser
        // logs: \t[BROWSER]: a", a newline, " \t[BROWSER]: b", then a newline, "Root Cause: " and
        // the cause's message. An empty list prints <EMPTY> instead.
        return super.getMessage() + "\n Browser logs: " + (browserLogs().isEmpty() ? "<EMPTY>" : annotatedBrowserLogs()) + "\nRoot Cause: " + getCause().getMessage();
    }

    private String annotatedBrowserLogs() {
        // The join separator repeats the prefix, so every log line gets it and not just the first.
        return BROWSER_LOGS_PREFIX + String.join("\n " + BROWSER_LOGS_PREFIX, browserLogs());
    }

    public List<String> browserLogs() {
        return browserLogs;
    }
}
