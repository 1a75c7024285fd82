package org.zennoren.enterprise.integrations.outputs.forwarder.buffer;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.concurrent.atomic.AtomicBoolean;

import org.graylog2.plugin.Message;

import static com.codahale.metrics.MetricRegistry.name;

/**
 * The pre-journal buffer of a forwarder output: a ring buffer whose serializer handlers turn each
 * message into a forward request and whose journalling handler then appends it to the journal,
 * in the order the messages came in.
 */
public class JournalBuffer {
    private static final String INCOMING_MESSAGES_METER = "incomingMessages";

    /** A ring buffer slot: the message and, once serialized, its bytes. */
    public static final class MessageEvent {
        private Message message;
        private byte[] serialized;

        public Message getMessage() {
            return message;
        }

        public byte[] getSerialized() {
            return serialized;
        }

        public void setSerialized(byte[] serialized) {
            this.serialized = serialized;
        }

        void clear() {
            message = null;
            serialized = null;
        }
    }

    private final Disruptor<MessageEvent> disruptor;
    private final AtomicBoolean accepting = new AtomicBoolean(true);
    private final MetricRegistry metricRegistry;
    private final String meterName;
    private final Meter incomingMessages;

    public JournalBuffer(ForwarderMessageSerializerHandler encoderHandler,
                         ForwarderJournallingMessageHandler messageHandler,
                         MetricRegistry metricRegistry,
                         String outputId,
                         int bufferSize,
                         int numberOfHandlers) {
        this.metricRegistry = metricRegistry;
        this.meterName = name(JournalBuffer.class, outputId, INCOMING_MESSAGES_METER);
        this.incomingMessages = metricRegistry.meter(meterName);
        this.disruptor = new Disruptor<>(MessageEvent::new, bufferSize,
                new ThreadFactoryBuilder().setNameFormat("forwarder-journal-buffer-" + outputId + "-%d").setDaemon(true).build(),
                ProducerType.MULTI, new BlockingWaitStrategy());
        final ForwarderMessageSerializerHandler[] encoders = new ForwarderMessageSerializerHandler[Math.max(1, numberOfHandlers)];
        java.util.Arrays.fill(encoders, encoderHandler);
        disruptor.handleEventsWithWorkerPool(encoders).then(messageHandler);
        disruptor.start();
    }

    /** Puts the message in the buffer; after shutdown messages are refused. */
    public void insert(Message message) {
        if (!accepting.get()) {
            throw new IllegalStateException("The forwarder journal buffer is shut down");
        }
        incomingMessages.mark();
        disruptor.getRingBuffer().publishEvent((event, sequence, m) -> {
            event.clear();
            event.message = m;
        }, message);
    }

    /** Refuses new messages and waits until the buffered ones are in the journal. */
    public void shutdown() {
        accepting.set(false);
        disruptor.shutdown();
        metricRegistry.remove(meterName);
    }
}
