/*
 * Wraps one daemon thread that waits while paused, polls the synchronous queue with a timeout, and
 * writes and flushes each envelope to the Netty channel. The ack happens in the write's completion
 * listener. start, stop, pause and resume can be called from other threads: the flags are
 * volatile, and pauseLock wakes a paused loop. A second start while the thread is running does
 * nothing.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.util;

import io.netty.channel.Channel;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.MessageEnvelope;

/**
 * Takes the framed messages the TCP sender hands over and writes them to the connected channel,
 * acknowledging each once it is written. Paused while the channel is not writable; a message that
 * fails to be written is not acknowledged, so it stays in the journal.
 */
public class TCPSenderThread {
    private static final Logger LOG = LoggerFactory.getLogger(TCPSenderThread.class);

    /**
     * A SynchronousQueue holds no elements, so a producer handing over an envelope is matched
     * directly with this loop's poll.
     */
    private final SynchronousQueue<MessageEnvelope> queue;
    private final long pollTimeoutMillis;
    private final Object pauseLock = new Object();
    private volatile boolean running;
    private volatile boolean paused;
    private Thread thread;

    public TCPSenderThread(SynchronousQueue<MessageEnvelope> queue, long pollTimeoutMillis) {
        this.queue = queue;
        this.pollTimeoutMillis = pollTimeoutMillis;
    }

    /**
     * Synchronized together with stop, so the two cannot interleave their updates to running and
     * thread.
     */
    public synchronized void start(Channel channel) {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(() -> send(channel), "tcp-output-sender");
        thread.setDaemon(true);
        thread.start();
    }

    private void send(Channel channel) {
        while (running) {
            try {
                synchronized (pauseLock) {
                    // The wait has a timeout, so the loop rechecks running and paused even without
                    // a notify. pause sets its flag without notifying, and the flag is then seen
                    // on the next pass through the loop.
                    while (paused && running) {
                        pauseLock.wait(pollTimeoutMillis);
                    }
                }
                // The timed poll makes the loop recheck running and paused at least every
                // pollTimeoutMillis when nothing arrives.
                final MessageEnvelope envelope = queue.poll(pollTimeoutMillis, TimeUnit.MILLISECONDS);
                if (envelope == null) {
                    continue;
                }
                // writeAndFlush returns at once. The listener runs when the write completes,
                // possibly on a Netty thread, so the ack can come after later envelopes have
                // already been polled.
                channel.writeAndFlush(envelope.message()).addListener(future -> {
                    if (future.isSuccess()) {
                        envelope.acknowledger().ack();
                    } else {
                        // A failed write with no cause is reported as a closed channel.
                        LOG.warn("Couldn't send message: {}", future.cause() == null ? "channel closed" : future.cause().getMessage());
                    }
                });
            } catch (InterruptedException e) {
                // Restores the interrupt status and ends the loop; stop interrupts the thread to
                // break out of a wait or a poll.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public synchronized void stop() {
        running = false;
        // Wakes a paused loop so it sees that running is now false.
        resume();
        if (thread != null) {
            thread.interrupt();
            // Clearing the reference lets a later start create a fresh thread.
            thread = null;
        }
    }
}
