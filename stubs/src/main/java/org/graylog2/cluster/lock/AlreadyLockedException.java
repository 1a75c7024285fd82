// Stand-in for the host server's lock failure: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster.lock;

/** The resource is locked by another holder. */
public class AlreadyLockedException extends Exception {
    public AlreadyLockedException(String message) {
        super(message);
    }
}
