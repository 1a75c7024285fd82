/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package org.zennoren.plugins.illuminate.installation;

public class SpotlightPackInstallationException extends RuntimeException {
    public SpotlightPackInstallationException(String message) {
        super(message);
    }
}
