// Stand-in for the host server's database API: the server that loads the plug-ins is not part of this project.
package org.graylog2.database;

/** A looked-up entity does not exist. */
public class NotFoundException extends Exception {
    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
