package org.zennoren.plugins.illuminate.bundle.content;

/**
 * Thrown when the desired Illuminate bundle configuration fails to resolve.
 */
public class BundleConfigNotAvailable extends RuntimeException {
    /**
     * Unchecked, so callers such as BundleContentResolver need not declare it.
     */
    public BundleConfigNotAvailable() { }

    public BundleConfigNotAvailable(String message) {
        super(message);
    }

    public BundleConfigNotAvailable(String message, Throwable cause) {
        super(message, cause);
    }
}
