/*
 * Wraps a chromedriver startup failure together with its captured startup output. getMessage
 * appends those logs (shown as <EMPTY> when the string is empty), the cause's message and a
 * pointer to the reporting help page.
 */
package org.zennoren.plugins.report.render.pdf;

import org.graylog2.plugin.DocsHelper;

public class StartupErrorException extends RuntimeException {
    private final String startupLogs;

    public StartupErrorException(Throwable cause, String startupLogs) {
        super("Error occurred during startup of chromedriver.", cause);
        this.startupLogs = startupLogs;
    }

    @Override
    public String getMessage() {
        return super.getMessage() +
                "\nStartup Logs: " + (startupLogs.isEmpty() ? "<EMPTY>" : startupLogs) +
                "\nRoot Cause: " + getCause().getMessage() +
                "\nIf this error persists, please check your installation. See " + DocsHelper.REPORTING_HELP;
    }
}
