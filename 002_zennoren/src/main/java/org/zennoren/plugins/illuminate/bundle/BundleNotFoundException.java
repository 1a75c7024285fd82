/*
 * Checked exception that only stores the given message through Exception's constructor.
 */
package org.zennoren.plugins.illuminate.bundle;

public class BundleNotFoundException extends Exception {
    public BundleNotFoundException(String message) {
        super(message);
    }

}
