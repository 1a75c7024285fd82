/*
 * Wires the Gmail polling input together. The constructor builds a GmailTransport and a GmailCodec
 * from this input's own configuration through their injected factories. It then hands both to
 * PollingInput, along with the metric, status, license and input registry services. Factory lets
 * injection create one input per configuration, and Descriptor and Config supply the input's name
 * and settings.
 */
package org.zennoren.enterprise.integrations.gmail;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.common.PollingInput;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.shared.inputs.InputRegistry;

/**
 * Reads the Gmail logs that Google Workspace exports to BigQuery.
 */
public class GmailInput extends PollingInput {
    /**
     * Passed to the Descriptor as the input's display name.
     */
    public static final String NAME = "Gmail Log Events (deprecated)";

    @Inject
    public GmailInput(MetricRegistry metricRegistry,
                 @Assisted Configuration configuration,
                 GmailTransport.Factory transportFactory,
                 GmailCodec.Factory codecFactory,
                 LocalMetricRegistry localRegistry,
                 Config config,
                 Descriptor descriptor,
                 ServerStatus serverStatus,
                 EnterpriseIntegrationsLicenseChecker licenseChecker,
                 InputRegistry inputRegistry) {
        // Transport and codec are created here, before the superclass receives them, so both read
        // the same configuration this input was created with.
        super(metricRegistry, configuration, transportFactory.create(configuration), localRegistry,
                codecFactory.create(configuration), config, descriptor, serverStatus, licenseChecker, inputRegistry);
    }

    /**
     * Assisted-injection factory; create takes the per-input configuration, and the config and
     * descriptor getters return the injected singletons.
     */
    @FactoryClass
    public interface Factory extends MessageInput.Factory<GmailInput> {
        @Override
        GmailInput create(Configuration configuration);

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

    /**
     * Takes its requested settings from the transport and codec factories, so each field is
     * declared once, in the class that reads it.
     */
    @ConfigClass
    public static class Config extends MessageInput.Config {
        @Inject
        public Config(GmailTransport.Factory transport, GmailCodec.Factory codec) {
            super(transport.getConfig(), codec.getConfig());
        }
    }
}
