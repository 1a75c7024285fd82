/*
 * Checked exception carrying a render failure's message and underlying cause.
 */
package org.zennoren.plugins.report.render;

public class RenderException extends Exception {

    public RenderException(final String message, final Throwable e) {
        super(message, e);
    }
}
