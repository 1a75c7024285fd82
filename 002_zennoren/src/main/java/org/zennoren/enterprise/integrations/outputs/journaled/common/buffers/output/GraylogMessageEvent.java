/*
 * A mutable ring buffer slot that carries one message through the sender stages. Slots are reused,
 * so SenderBuffer.publish overwrites every field on each use. It sets the message and
 * acknowledger, clears outputString and resets filterOut to false.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output;

import org.graylog2.plugin.Message;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEventAcknowledger;

/** The ring buffer slot of the journaled outputs: one message on its way from the journal to the sender. */
public class GraylogMessageEvent implements SenderEvent {
    private Message message;
    /**
     * Stays null until a later stage sets it.
     */
    private String outputString;
    /**
     * Reset to false each time a message is published into the slot.
     */
    private boolean filterOut;
    /**
     * Bound to the journal offset of this message. Calling it lets the journal be committed up to
     * that offset.
     */
    private SenderEventAcknowledger acknowledger;

    @Override
    public Message getMessage() {
        return message;
    }

    @Override
    public void setMessage(Message message) {
        this.message = message;
    }

    @Override
    public String getOutputString() {
        return outputString;
    }

    @Override
    public void setOutputString(String outputString) {
        this.outputString = outputString;
    }

    @Override
    public boolean getFilterOut() {
        return filterOut;
    }

    @Override
    public void setFilterOut(boolean filterOut) {
        this.filterOut = filterOut;
    }

    @Override
    public SenderEventAcknowledger getAcknowledger() {
        return acknowledger;
    }

    @Override
    public void setAcknowledger(SenderEventAcknowledger acknowledger) {
        this.acknowledger = acknowledger;
    }

    @Override
    public String toString() {
        // The acknowledger is left out of the text.
        return "GraylogMessageEvent{message=" + message + ", outputString=" + outputString + ", filterOut=" + filterOut + "}";
    }
}
