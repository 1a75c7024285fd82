// Stand-in for the host server's output API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.outputs;

/** An output cannot run with its configuration. */
public class MessageOutputConfigurationException extends Exception {
    public MessageOutputConfigurationException(String message) {
        super(message);
    }
}
