package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEventAcknowledger;

/**
 * Record to store message and acknowledger
 *
 * @param message      The data to be sent, if it's already serialized appropriately
 * @param acknowledger The event acknowledger
 */
public record MessageEnvelope(String message, SenderEventAcknowledger acknowledger) {
}
