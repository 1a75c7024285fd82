/*
 * Writes serialized forward requests to the forwarder journal as a disruptor EventHandler. Each
 * event's serialized bytes are written under the message id and counted in bytes. The handler
 * depends on ForwarderMessageSerializerHandler having set the bytes earlier, and treats null bytes
 * as a message to drop.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.buffer;

import com.codahale.metrics.Counter;
import com.lmax.disruptor.EventHandler;

import java.nio.charset.StandardCharsets;

import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal;

/**
 * Appends each serialized forward request to the output's journal and counts the bytes written.
 * A message that could not be serialized is skipped.
 */
public class ForwarderJournallingMessageHandler implements EventHandler<JournalBuffer.MessageEvent> {
    private final Counter writtenBytesCounter;
    private final ForwarderJournal journal;

    public ForwarderJournallingMessageHandler(Counter writtenBytesCounter, ForwarderJournal journal) {
        this.writtenBytesCounter = writtenBytesCounter;
        this.journal = journal;
    }

    @Override
    public void onEvent(JournalBuffer.MessageEvent event, long sequence, boolean endOfBatch) {
        final byte[] serialized = event.getSerialized();
        // null means serialization failed and was logged by the serializer, so nothing is written
        // and the counter is not increased.
        if (serialized == null) {
            return;
        }
        // A message without an id is journalled under an empty key.
        final String id = event.getMessage().getId() == null ? "" : event.getMessage().getId();
        journal.write(id.getBytes(StandardCharsets.UTF_8), serialized);
        // Only the payload length is counted, not the id key.
        writtenBytesCounter.inc(serialized.length);
    }
}
