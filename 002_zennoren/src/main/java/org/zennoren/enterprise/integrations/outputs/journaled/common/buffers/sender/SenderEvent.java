package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import org.graylog2.plugin.Message;

/**
 * A slot of the sender buffer: the message read from the journal, the text the transform stage made
 * of it, whether it is to be dropped, and the acknowledger of its journal entry.
 */
public interface SenderEvent {
    Message getMessage();

    void setMessage(Message message);

    String getOutputString();

    void setOutputString(String outputString);

    boolean getFilterOut();

    void setFilterOut(boolean filterOut);

    SenderEventAcknowledger getAcknowledger();

    void setAcknowledger(SenderEventAcknowledger acknowledger);
}
