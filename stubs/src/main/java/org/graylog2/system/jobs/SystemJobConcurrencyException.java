// Stand-in for the host server's system jobs: the server that loads the plug-ins is not part of this project.
package org.graylog2.system.jobs;

/** A system job was submitted while as many of its kind as it allows were already running. */
public class SystemJobConcurrencyException extends Exception {
    public SystemJobConcurrencyException(String message) {
        super(message);
    }
}
