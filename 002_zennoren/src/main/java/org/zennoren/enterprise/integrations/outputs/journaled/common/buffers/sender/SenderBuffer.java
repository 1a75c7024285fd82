package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import com.codahale.metrics.Meter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.LifecycleAware;
import com.lmax.disruptor.TimeoutException;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.EventHandlerGroup;
import com.lmax.disruptor.dsl.ProducerType;
import jakarta.inject.Inject;

import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;

/**
 * The sending side of a journaled output: messages read from the journal pass the pipeline stage,
 * then the transform stage, then one of the sender threads. A journal entry is committed once its
 * message and every message before it were acknowledged, so that nothing unsent is dropped.
 * Without a sender (the null output) messages are acknowledged as they arrive.
 */
public class SenderBuffer<T extends SenderEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(SenderBuffer.class);
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 10;
    private static final long FULL_BUFFER_WAIT_MILLIS = 10;

    public interface Factory<T extends SenderEvent> {
        SenderBuffer<T> create(Output output,
                               EventFactory<T> eventFactory,
                               PipelineHandler pipelineHandler,
                               TransformHandler transformHandler,
                               @Assisted("sender") AbstractOutputSender sender,
                               SenderConfiguration senderConfiguration,
                               LocalMetricRegistry localMetricRegistry,
                               StreamOutputJournal journal);
    }

    private final Disruptor<T> disruptor;
    private final AbstractOutputSender sender;
    private final StreamOutputJournal journal;
    private final ConcurrentSkipListSet<Long> inFlight = new ConcurrentSkipListSet<>();
    private final Meter sent;
    private long highestAcked = Long.MIN_VALUE;
    private volatile boolean stopped = false;

    @Inject
    public SenderBuffer(@Assisted Output output,
                        @Assisted EventFactory<T> eventFactory,
                        @Assisted @jakarta.annotation.Nullable PipelineHandler pipelineHandler,
                        @Assisted @jakarta.annotation.Nullable TransformHandler transformHandler,
                        @Assisted("sender") @jakarta.annotation.Nullable AbstractOutputSender sender,
                        @Assisted SenderConfiguration senderConfiguration,
                        @Assisted LocalMetricRegistry localMetricRegistry,
                        @Assisted StreamOutputJournal journal) {
        this.sender = sender;
        this.journal = journal;
        this.sent = localMetricRegistry.meter("sentMessages");
        this.disruptor = new Disruptor<>(eventFactory, senderConfiguration.getSendBufferSize(),
                new ThreadFactoryBuilder().setNameFormat("stream-output-sender-" + output.getId() + "-%d").setDaemon(true).build(),
                ProducerType.SINGLE, new BlockingWaitStrategy());

        EventHandlerGroup<T> stages = null;
        if (pipelineHandler != null) {
            stages = disruptor.handleEventsWith(pipelineHandler);
        }
        if (transformHandler != null) {
            stages = stages == null ? disruptor.handleEventsWith(transformHandler) : stages.then(transformHandler);
        }
        @SuppressWarnings("unchecked")
        final WorkHandler<T>[] senders = new WorkHandler[sender == null ? 1 : senderConfiguration.getSendBufferSenders()];
        for (int i = 0; i < senders.length; i++) {
            senders[i] = sender == null ? new Acknowledging<>() : new Sending<>(sender);
        }
        if (stages == null) {
            disruptor.handleEventsWithWorkerPool(senders);
        } else {
            stages.thenHandleEventsWithWorkerPool(senders);
        }
        disruptor.start();
    }

    /**
     * Hands a message read from the journal at the offset to the stages, waiting while the buffer
     * is full. False once the buffer is shut down: the message stays in the journal.
     */
    public boolean publish(Message message, long offset) throws InterruptedException {
        inFlight.add(offset);
        final SenderEventAcknowledger acknowledger = new SenderEventAcknowledger(offset, this::acknowledged);
        while (!disruptor.getRingBuffer().tryPublishEvent((event, sequence) -> {
            event.setMessage(message);
            event.setOutputString(null);
            event.setFilterOut(false);
            event.setAcknowledger(acknowledger);
        })) {
            if (stopped) {
                inFlight.remove(offset);
                return false;
            }
            TimeUnit.MILLISECONDS.sleep(FULL_BUFFER_WAIT_MILLIS);
        }
        return true;
    }

    /** Commits the journal up to the highest offset below which nothing is in flight. */
    private synchronized void acknowledged(long offset) {
        sent.mark();
        inFlight.remove(offset);
        highestAcked = Math.max(highestAcked, offset);
        final Long oldestInFlight = inFlight.isEmpty() ? null : inFlight.first();
        final long committable = oldestInFlight == null ? highestAcked : Math.min(highestAcked, oldestInFlight - 1);
        if (committable >= 0 && committable > journal.getCommittedOffset()) {
            journal.markJournalOffsetCommitted(committable);
        }
    }

    /** Messages handed over and not yet acknowledged. */
    public int getInFlightCount() {
        return inFlight.size();
    }

    /**
     * Sends what is in the buffer, then stops the sender. What cannot be sent within the timeout
     * (the destination is down) is left unacknowledged, so it stays in the journal.
     */
    public void shutdown() {
        stopped = true;
        try {
            disruptor.shutdown(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LOG.warn("Messages not sent within {} seconds stay in the journal", SHUTDOWN_TIMEOUT_SECONDS);
            disruptor.halt();
        } finally {
            if (sender != null) {
                try {
                    sender.shutdown();
                } catch (Exception e) {
                    LOG.error("Couldn't shut down the sender", e);
                }
            }
        }
    }

    /** The sender stage: the sender's own thread set-up on start. */
    private static final class Sending<T extends SenderEvent> implements WorkHandler<T>, LifecycleAware {
        private final AbstractOutputSender sender;

        private Sending(AbstractOutputSender sender) {
            this.sender = sender;
        }

        @Override
        public void onEvent(T event) throws Exception {
            sender.onEvent((org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent) event);
        }

        @Override
        public void onStart() {
            sender.onStart();
        }

        @Override
        public void onShutdown() {
            sender.onShutdown();
        }
    }

    /** Without a sender every message counts as handled. */
    private static final class Acknowledging<T extends SenderEvent> implements WorkHandler<T> {
        @Override
        public void onEvent(T event) {
            event.getAcknowledger().ack();
        }
    }

}
