package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongConsumer;

/**
 * Tells the sender buffer that the message at one journal offset was sent (or dropped on purpose),
 * so that its journal entry may be committed. Only the first ack counts.
 */
public class SenderEventAcknowledger {
    private final long offset;
    private final LongConsumer onAck;
    private final AtomicBoolean acked = new AtomicBoolean(false);

    public SenderEventAcknowledger(long offset, LongConsumer onAck) {
        this.offset = offset;
        this.onAck = onAck;
    }

    public long getOffset() {
        return offset;
    }

    public void ack() {
        if (acked.compareAndSet(false, true)) {
            onAck.accept(offset);
        }
    }
}
