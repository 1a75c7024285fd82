package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.lmax.disruptor.EventHandler;

import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.outputs.MessageOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;

/**
 * The first stage of the sending side: drops what cannot be sent, the journal entries whose message
 * could not be read back, before they reach the transform stage.
 */
public class PipelineHandler implements EventHandler<SenderEvent> {
    @Override
    public void onEvent(SenderEvent event, long sequence, boolean endOfBatch) {
        if (event.getMessage() == null) {
            event.setFilterOut(true);
        }
    }

    /** The pipeline stage has no settings of its own. */
    public static class Config extends MessageOutput.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }
}
