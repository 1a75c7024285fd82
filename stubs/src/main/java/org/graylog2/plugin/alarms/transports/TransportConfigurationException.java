// Stand-in for the host server's transport error: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.alarms.transports;

/** A message transport (e.g. e-mail) is not configured for use. */
public class TransportConfigurationException extends Exception {
    public TransportConfigurationException(String message) {
        super(message);
    }
}
