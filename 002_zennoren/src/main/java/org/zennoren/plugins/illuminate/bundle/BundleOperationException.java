/*
 * Unchecked exception holding a message and, optionally, the underlying cause it wraps.
 */
package org.zennoren.plugins.illuminate.bundle;

public class BundleOperationException extends RuntimeException {
    public BundleOperationException(String message) {
        super(message);
    }

    public BundleOperationException(String message, Throwable cause) {
        super(message, cause);
    }

}
