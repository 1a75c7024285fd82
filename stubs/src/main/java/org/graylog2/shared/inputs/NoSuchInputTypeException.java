// Stand-in for the host server's input factory error: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.inputs;

public class NoSuchInputTypeException extends Exception {
    public NoSuchInputTypeException(String message) {
        super(message);
    }
}
