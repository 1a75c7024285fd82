// Stand-in for the host server's preflight checks: the server that loads the plug-ins is not part of this project.
package org.graylog2.bootstrap.preflight;

public interface PreflightCheck {
    void runCheck() throws PreflightCheckException;
}
