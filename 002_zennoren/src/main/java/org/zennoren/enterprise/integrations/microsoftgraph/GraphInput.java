/*
 * Wires a Graph transport and codec into a PollingInput, building both from the Configuration the
 * input is given. The injected Config joins the transport's and codec's configuration requests
 * into one form, and Descriptor names the input type; the factory interface lets the injector
 * create one input per configuration.
 */
package org.zennoren.enterprise.integrations.microsoftgraph;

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
 * Reads sign-ins, directory audits and security alerts through Microsoft Graph.
 */
public class GraphInput extends PollingInput {
    public static final String NAME = "Microsoft Graph";

    @Inject
    public GraphInput(MetricRegistry metricRegistry,
                 @Assisted Configuration configuration,
                 GraphTransport.Factory transportFactory,
                 GraphCodec.Factory codecFactory,
                 LocalMetricRegistry localRegistry,
                 Config config,
                 Descriptor descriptor,
                 ServerStatus serverStatus,
                 EnterpriseIntegrationsLicenseChecker licenseChecker,
                 InputRegistry inputRegistry) {
        // Both factories get the same configuration, so the transport and the codec read one set
        // of settings.
        super(metricRegistry, configuration, transportFactory.create(configuration), localRegistry,
                codecFactory.create(configuration), config, descriptor, serverStatus, licenseChecker, inputRegistry);
    }

    @FactoryClass
    public interface Factory extends MessageInput.Factory<GraphInput> {
        @Override
        GraphInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    /**
     * Names the input type "Microsoft Graph".
     */
    public static class Descriptor extends MessageInput.Descriptor {
        @Inject
        public Descriptor() {
            // The second and third arguments mark the input as not exclusive and give it an empty
            // documentation link.
            super(NAME, false, "");
        }
    }

    /**
     * Takes the configuration requests from the transport and codec factories, so the input form
     * shows GraphTransport.Config's fields together with the codec's.
     */
    @ConfigClass
    public static class Config extends MessageInput.Config {
        @Inject
        public Config(GraphTransport.Factory transport, GraphCodec.Factory codec) {
            super(transport.getConfig(), codec.getConfig());
        }
    }
}
