package org.zennoren.plugins.events;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessor;
import org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessorConfig;
import org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessorParameters;

/**
 * Registers the correlation event processor, which turns a sequence of events of other event
 * definitions into events of its own.
 */
public class EnterpriseEventsModule extends PluginModule {
    @Override
    protected void configure() {
        addEventProcessor(CorrelationEventProcessorConfig.TYPE_NAME,
                CorrelationEventProcessor.class,
                CorrelationEventProcessor.Factory.class,
                CorrelationEventProcessorConfig.class,
                CorrelationEventProcessorParameters.class);
    }
}
