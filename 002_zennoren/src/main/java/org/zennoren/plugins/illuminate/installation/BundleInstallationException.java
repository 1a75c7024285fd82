/*
 * Unchecked exception for failed bundle installations, built only through its static factory
 * methods, each of which writes the message for one kind of failure.
 */
package org.zennoren.plugins.illuminate.installation;

import java.util.Locale;

/**
 * Unchecked failure of a bundle installation, made through the factory method that names its cause.
 */
public class BundleInstallationException extends RuntimeException {
    /**
     * Both constructors are private, so code outside the class must use a factory.
     */
    private BundleInstallationException(String message) {
        super(message);
    }

    private BundleInstallationException(String message, Throwable cause) {
        super(message, cause);
    }

    public static BundleInstallationException withMessage(String message) {
        return new BundleInstallationException(message);
    }

    public static BundleInstallationException bundleNotFound(String bundleVersion) {
        // Locale.ENGLISH fixes the formatting: version 1.2 gives "Bundle with version [1.2] not
        // found".
        return new BundleInstallationException(String.format(Locale.ENGLISH, "Bundle with version [%s] not found", bundleVersion));
    }

    public static BundleInstallationException noActiveBundleFound() {
        return new BundleInstallationException("No active bundle found");
    }

    public static BundleInstallationException cannotInstallLookupTable(String reason) {
        return new BundleInstallationException("Cannot install lookup table: " + reason);
    }

    /**
     * The cause's message is concatenated, so a cause without a message gives "Bundle installation
     * failed: null". The cause itself is kept for its stack trace.
     */
    public static BundleInstallationException unhandled(Exception cause) {
        return new BundleInstallationException("Bundle installation failed: " + cause.getMessage(), cause);
    }
}
