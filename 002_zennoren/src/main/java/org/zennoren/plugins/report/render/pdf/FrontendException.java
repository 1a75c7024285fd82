/*
 * Unchecked exception carrying a message only, with no cause.
 */
package org.zennoren.plugins.report.render.pdf;

public class FrontendException extends RuntimeException {

    public FrontendException(String message) {
        super(message);
    }

}
