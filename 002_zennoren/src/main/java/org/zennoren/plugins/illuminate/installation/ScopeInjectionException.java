/*
 * Checked exception that wraps a message together with the underlying cause.
 */
package org.zennoren.plugins.illuminate.installation;

public class ScopeInjectionException extends Exception {
    public ScopeInjectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
