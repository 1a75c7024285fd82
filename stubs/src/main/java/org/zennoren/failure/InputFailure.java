// Stand-in for the host server's input failure: the server that loads the plug-ins is not part of this project.
package org.zennoren.failure;

import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;

/** A message that an input could not turn into a log message, with why. */
public class InputFailure {
    private final InputFailureCause cause;
    private final String message;
    private final String details;
    private final DateTime timestamp;
    private final RawMessage rawMessage;
    private final String originalMessage;
    private String forwarderInputId;

    public InputFailure(InputFailureCause cause, String message, String details, DateTime timestamp,
                        RawMessage rawMessage, String originalMessage) {
        this.cause = cause;
        this.message = message;
        this.details = details;
        this.timestamp = timestamp;
        this.rawMessage = rawMessage;
        this.originalMessage = originalMessage;
    }

    public InputFailureCause cause() {
        return cause;
    }

    public String message() {
        return message;
    }

    public String details() {
        return details;
    }

    public DateTime timestamp() {
        return timestamp;
    }

    public RawMessage rawMessage() {
        return rawMessage;
    }

    public String originalMessage() {
        return originalMessage;
    }

    public String forwarderInputId() {
        return forwarderInputId;
    }

    public void setForwarderInputId(String forwarderInputId) {
        this.forwarderInputId = forwarderInputId;
    }
}
