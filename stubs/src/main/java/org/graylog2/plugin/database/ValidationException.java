// Stand-in for the host server's validation exception: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.database;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
