// Stand-in for the host server's input processing exception: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs.failure;

import org.graylog2.plugin.journal.RawMessage;

/** A raw message that a codec could not decode, with what it read. */
public class InputProcessingException extends RuntimeException {
    private final transient RawMessage rawMessage;
    private final String inputMessage;

    private InputProcessingException(String message, Throwable cause, RawMessage rawMessage, String inputMessage) {
        super(message, cause);
        this.rawMessage = rawMessage;
        this.inputMessage = inputMessage;
    }

    public static InputProcessingException create(String message, RawMessage rawMessage) {
        return new InputProcessingException(message, null, rawMessage, null);
    }

    public static InputProcessingException create(String message, RawMessage rawMessage, String inputMessage) {
        return new InputProcessingException(message, null, rawMessage, inputMessage);
    }

    public static InputProcessingException create(String message, Throwable cause, RawMessage rawMessage, String inputMessage) {
        return new InputProcessingException(message, cause, rawMessage, inputMessage);
    }

    public RawMessage getRawMessage() {
        return rawMessage;
    }

    public String inputMessageString() {
        return inputMessage;
    }
}
