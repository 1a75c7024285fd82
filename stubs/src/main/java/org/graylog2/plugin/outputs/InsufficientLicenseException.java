// Stand-in for the host server's output API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.outputs;

/** An output refuses to start: no valid licence for it. */
public class InsufficientLicenseException extends Exception {
    public InsufficientLicenseException(String message) {
        super(message);
    }
}
