// Stand-in for the host server's legacy alarm callbacks: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.alarms.callbacks;

/** An alarm callback failed. */
public class AlarmCallbackException extends Exception {
    public AlarmCallbackException(String message) {
        super(message);
    }

    public AlarmCallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
