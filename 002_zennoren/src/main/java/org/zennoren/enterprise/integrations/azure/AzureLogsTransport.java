/*
 * Bridges the input lifecycle to an Event Hubs processor: launch creates a processor for the
 * running input and starts it, and stop stops it. The processor reads its settings from the
 * input's own configuration, so the configuration passed to this transport is not kept. Config
 * supplies the three connection fields, which the processor looks up by the same keys.
 */
package org.zennoren.enterprise.integrations.azure;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.azure.external.AzureLogsProcessor;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;

/** Reads an Azure Event Hub through an event processor that checkpoints in MongoDB. */
public class AzureLogsTransport implements Transport {
    private final AzureLogsProcessor.Factory processorFactory;
    /**
     * Set only by launch. It stays null if the input is stopped before it was launched, which is
     * the case stop checks for.
     */
    private AzureLogsProcessor processor;

    @Inject
    public AzureLogsTransport(@Assisted Configuration configuration, AzureLogsProcessor.Factory processorFactory) {
        this.processorFactory = processorFactory;
    }

    @Override
    public void launch(MessageInput input) {
        // A new processor is made on every launch, so a relaunch picks up the input's current
        // configuration.
        processor = processorFactory.create(input);
        processor.start();
    }

    @Override
    public void stop() {
        if (processor != null) {
            processor.stop();
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<AzureLogsTransport> {
        @Override
        AzureLogsTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addField(new TextField(AzureLogsProcessor.CK_CONNECTION_STRING, "Connection string", "",
                    "Connection string of the Event Hubs namespace.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD));
            request.addField(new TextField(AzureLogsProcessor.CK_EVENT_HUB_NAME, "Event Hub", "", "Name of the Event Hub."));
            // $Default matches the fallback the processor uses when no consumer group is set.
            request.addField(new TextField(AzureLogsProcessor.CK_CONSUMER_GROUP, "Consumer group", "$Default", "Consumer group to read as."));
            return request;
        }
    }
}
