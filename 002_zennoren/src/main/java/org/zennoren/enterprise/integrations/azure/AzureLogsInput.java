/*
 * Declares the Azure Event Hubs input type. The input is built from one configuration, which also
 * creates its transport and codec, and all three are handed to the shared polling input base. The
 * nested factory, descriptor and config classes are what the input registry uses to create the
 * input and to present its settings, and the config merges the fields requested by the transport
 * and the codec. The content type field is defined here once, so that other code can ask for the
 * same definition.
 */
package org.zennoren.enterprise.integrations.azure;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.azure.external.AzureLogsProcessor;
import org.zennoren.enterprise.integrations.azure.external.model.AzureContentType;
import org.zennoren.enterprise.integrations.common.PollingInput;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.shared.inputs.InputRegistry;

/**
 * Reads logs from an Azure Event Hub.
 */
public class AzureLogsInput extends PollingInput {
    public static final String NAME = "Azure Event Hubs";

    @Inject
    public AzureLogsInput(MetricRegistry metricRegistry,
                 @Assisted Configuration configuration,
                 AzureLogsTransport.Factory transportFactory,
                 AzureLogsCodec.Factory codecFactory,
                 LocalMetricRegistry localRegistry,
                 Config config,
                 Descriptor descriptor,
                 ServerStatus serverStatus,
                 EnterpriseIntegrationsLicenseChecker licenseChecker,
                 InputRegistry inputRegistry) {
        // The transport and codec are created from the same configuration the input receives, so
        // all three see identical settings.
        super(metricRegistry, configuration, transportFactory.create(configuration), localRegistry,
                codecFactory.create(configuration), config, descriptor, serverStatus, licenseChecker, inputRegistry);
    }

    @FactoryClass
    public interface Factory extends MessageInput.Factory<AzureLogsInput> {
        @Override
        AzureLogsInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Descriptor extends MessageInput.Descriptor {
        @Inject
        public Descriptor() {
            super(NAME, false, "");
        }
    }

    @ConfigClass
    public static class Config extends MessageInput.Config {
        @Inject
        public Config(AzureLogsTransport.Factory transport, AzureLogsCodec.Factory codec) {
            // Combines the transport's connection fields with the codec's fields into one settings
            // form.
            super(transport.getConfig(), codec.getConfig());
        }

        /** The content type field, which the codec asks for: it decodes by it, and the processor splits events by it. */
        public static ConfigurationField getContentTypeFieldDefinition() {
            // The field is optional and defaults to AZURE_SERVICES, which splits Azure diagnostic
            // bodies by their records array; the stored value is the enum constant's name.
            return new TextField(AzureLogsProcessor.CK_CONTENT_TYPES, "Content type", AzureContentType.AZURE_SERVICES.name(),
                    "TEXT, TEXT_BATCH, JSON_ARRAY, GELF_BATCH or AZURE_SERVICES.", ConfigurationField.Optional.OPTIONAL);
        }
    }
}
