// Stand-in for the host server's preflight checks: the server that loads the plug-ins is not part of this project.
package org.graylog2.bootstrap.preflight;

public class PreflightCheckException extends RuntimeException {
    public PreflightCheckException(String message) {
        super(message);
    }

    public PreflightCheckException(Throwable cause) {
        super(cause);
    }
}
