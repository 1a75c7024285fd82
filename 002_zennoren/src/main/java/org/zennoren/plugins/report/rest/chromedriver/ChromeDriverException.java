/*
 * Checked exception that carries a message plus a set of browser log lines.
 */
package org.zennoren.plugins.report.rest.chromedriver;

import java.util.Collections;
import java.util.Set;

public class ChromeDriverException extends Exception {
    private final Set<String> browserLogs;

    public ChromeDriverException(String message) {
        super(message);
        // Failures built from a message alone get an empty set, so browserLogs() is non-null on
        // this path.
        this.browserLogs = Collections.emptySet();
    }

    public ChromeDriverException(String message, Set<String> browserLogs) {
        super(message);
        this.browserLogs = browserLogs;
    }

    public Set<String> browserLogs() {
        return browserLogs;
    }
}
