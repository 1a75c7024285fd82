/*
 * Unchecked exception for errors in bundle content, carrying a message and optionally the
 * underlying cause.
 */
package org.zennoren.plugins.illuminate.bundle.content;

public class BundleContentException extends RuntimeException {
    public BundleContentException(String message) {
        super(message);
    }

    public BundleContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
