// Stand-in for the host server's provisioning exception: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

public class ProvisionException extends Exception {
    public ProvisionException(String message) {
        super(message);
    }

    public ProvisionException(String message, Throwable cause) {
        super(message, cause);
    }
}
