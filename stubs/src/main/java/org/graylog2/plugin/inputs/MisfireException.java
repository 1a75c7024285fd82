// Stand-in for the host server's input launch exception: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs;

public class MisfireException extends Exception {
    public MisfireException(String message) {
        super(message);
    }

    public MisfireException(String message, Throwable cause) {
        super(message, cause);
    }

    public MisfireException(Throwable cause) {
        super(cause);
    }
}
