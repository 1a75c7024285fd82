/*
 * Takes messages from many host threads and writes each one to the output's journal. Messages go
 * into a multi-producer ring buffer. A pool of worker handlers takes them out, and each message is
 * processed by exactly one worker. insert and shutdown share a read-write lock, so no message can
 * be published after shutdown has begun.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output;

import com.codahale.metrics.Meter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;

/**
 * The receiving buffer of a journaled output: messages the host routes to the output are put in a
 * ring buffer and written to the output's journal by the buffer's processors, so that a slow or
 * unreachable destination never holds up the host.
 */
public class StreamOutputBuffer {
    private static final Logger LOG = LoggerFactory.getLogger(StreamOutputBuffer.class);

    public interface Factory {
        StreamOutputBuffer create(StreamOutputJournal journal,
                                  LocalMetricRegistry localMetricRegistry,
                                  @Assisted("ringSize") int ringSize,
                                  @Assisted("processors") int processors,
                                  Output output);
    }

    /** A ring buffer slot. */
    static final class MessageSlot {
        private Message message;
    }

    private final Disruptor<MessageSlot> disruptor;
    /**
     * Changed only while the write lock is held. insert reads it while holding the read lock.
     */
    private final AtomicBoolean accepting = new AtomicBoolean(true);
    /**
     * Inserts share the read lock and run together. Shutdown takes the write lock, so it waits for
     * any insert that is still publishing to finish.
     */
    private final ReadWriteLock acceptLock = new ReentrantReadWriteLock();
    private final Meter incoming;

    @Inject
    public StreamOutputBuffer(@Assisted StreamOutputJournal journal,
                              @Assisted LocalMetricRegistry localMetricRegistry,
                              @Assisted("ringSize") int ringSize,
                              @Assisted("processors") int processors,
                              @Assisted Output output) {
        this.incoming = localMetricRegistry.meter("incomingMessages");
        // MULTI is used because any host thread may call insert. The Disruptor needs ringSize to
        // be a power of two.
        this.disruptor = new Disruptor<>(MessageSlot::new, ringSize,
                new ThreadFactoryBuilder().setNameFormat("stream-output-buffer-" + output.getId() + "-%d").setDaemon(true).build(),
                ProducerType.MULTI, new BlockingWaitStrategy());
        @SuppressWarnings("unchecked")
        final WorkHandler<MessageSlot>[] handlers = new WorkHandler[Math.max(1, processors)];
        for (int i = 0; i < handlers.length; i++) {
            handlers[i] = slot -> {
                final Message message = slot.message;
                // Clearing the slot releases the message while the slot waits to be reused.
                slot.message = null;
                try {
                    // A message without an id is journalled with an empty key.
                    final String id = message.getId() == null ? "" : message.getId();
                    journal.write(id.getBytes(StandardCharsets.UTF_8), JournalMessageCodec.encode(message));
                } catch (Exception e) {
                    LOG.error("Couldn't write message to the journal of output [{}/{}]", output.getTitle(), output.getId(), e);
                }
            };
        }
        disruptor.handleEventsWithWorkerPool(handlers);
        disruptor.start();
    }

    /** Puts the message in the buffer; after shutdown messages are refused. */
    public void insert(Message message) {
        acceptLock.readLock().lock();
        try {
            if (!accepting.get()) {
                throw new IllegalStateException("The output buffer is shut down");
            }
            incoming.mark();
            // If the ring is full, this waits for a free slot.
            disruptor.getRingBuffer().publishEvent((slot, sequence, m) -> slot.message = m, message);
        } finally {
            acceptLock.readLock().unlock();
        }
    }

    /** Refuses new messages and waits until the buffered ones are in the journal. */
    public void shutdown() {
        acceptLock.writeLock().lock();
        try {
            accepting.set(false);
        } finally {
            acceptLock.writeLock().unlock();
        }
        // This runs outside the lock. It waits until every published message has been handled,
        // then stops the workers.
        disruptor.shutdown();
    }
}
