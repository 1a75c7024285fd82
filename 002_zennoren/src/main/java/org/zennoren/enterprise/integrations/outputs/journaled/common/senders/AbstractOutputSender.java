/*
 * Gives journaled output senders one event-handling path. A worker thread registers itself in
 * onStart, then onEvent acknowledges filtered events at once and hands every other event, with its
 * acknowledger, to the subclass's doSend. shutdown interrupts each registered thread so blocked
 * sends wake, then runs the subclass's doShutdown. Subclasses own the acknowledgement of the
 * events they send.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEventAcknowledger;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.shared.buffers.WorkHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOutputSender implements WorkHandler<GraylogMessageEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractOutputSender.class);

    protected final Configuration configuration;
    protected final Output output;

    // Threads that have started handling events; interrupted on shutdown
    private final Set<Thread> executionThreads = new CopyOnWriteArraySet<>();

    protected AbstractOutputSender(Configuration configuration, Output output) {
        this.configuration = configuration;
        this.output = output;
    }

    protected abstract void doShutdown() throws Exception;

    public void onStart() {
        // Threads are added here and never removed, so a thread that has stopped handling events
        // is still interrupted by shutdown(). The copy-on-write set lets shutdown iterate while
        // other workers register.
        executionThreads.add(Thread.currentThread());
    }

    public void onShutdown() {
    }

    /**
     * Called when processing should cease as soon as possible.
     */
    public void shutdown() throws Exception {
        // Ensure threads stop if they are waiting
        executionThreads.forEach(Thread::interrupt);
        // Runs only after every registered thread has been sent an interrupt.
        doShutdown();
    }

    @Override
    public void onEvent(GraylogMessageEvent event) throws Exception {
        // Filtered events are acknowledged without being sent
        if (event.getFilterOut()) {
            LOG.trace("Skipping filtered event [{}]", event);
            event.getAcknowledger().ack();
            return;
        }


        // An InterruptedException from doSend ends handling without an acknowledgement here, so
        // the event is acknowledged only if doSend did so before the interrupt. Other exceptions
        // propagate to the caller.
        try {
            doSend(event, event.getAcknowledger());
        } catch (InterruptedException e) {
            // Interrupted sends are ignored
        }
    }

    abstract public void doSend(GraylogMessageEvent event, SenderEventAcknowledger acknowledger) throws Exception;

    public static class Config extends MessageOutput.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }
}
