/*
 * Checked exception carrying only a message, passed unchanged to Exception.
 */
package org.zennoren.plugins.illuminate.bundle;

public class BundleEnabledException extends Exception {
    public BundleEnabledException(String message) {
        super(message);
    }

}
