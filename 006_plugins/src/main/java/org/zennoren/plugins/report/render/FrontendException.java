/*
 * Unchecked exception that carries the text of an error shown by the report page.
 */
package org.zennoren.plugins.report.render;

public class FrontendException extends RuntimeException {
    public FrontendException(String s) {
        super(s);
    }
}
