/*
 * Prints each event's pre-rendered output string to standard out, one line per event, and
 * acknowledges the event once the print returns. It needs no settings beyond the base output
 * configuration and has nothing to release on shutdown.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEventAcknowledger;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sender that prints each event's output string to standard out.
 */
@Named("sender")
public class StdOutSender extends AbstractOutputSender {
    private static final Logger LOG = LoggerFactory.getLogger(StdOutSender.class);

    @Inject
    public StdOutSender(@Assisted Configuration configuration, @Assisted Output output) {
        super(configuration, output);
    }

    @Override
    public void doSend(GraylogMessageEvent event, SenderEventAcknowledger acknowledger) {
        // Prints the event's output string rather than its message fields; a null string prints as
        // "null".
        final String outputString = event.getOutputString();
        LOG.trace("Called with event [{}]", outputString);
        System.out.println(outputString);

        // println does not throw IOException, so the event is acknowledged even if the write to
        // standard out failed.
        acknowledger.ack();
    }

    @Override
    public void doShutdown() {
        // Nothing to do here
    }

    public static class Config extends AbstractOutputSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }
}
