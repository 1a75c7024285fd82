package org.zennoren.plugins.illuminate.bundle.content;

/**
 * A validation error with the contents of a bundle.
 */
public class BundleContentValidationException extends BundleContentException {
    /**
     * Catching BundleContentException also catches this.
     */
    public BundleContentValidationException(String message) {
        super(message);
    }
}
