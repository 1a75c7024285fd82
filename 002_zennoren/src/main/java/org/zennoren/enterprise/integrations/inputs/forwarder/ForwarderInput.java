/*
 * A message input that pairs a GRPCTransport with a ForwarderCodec, both made from this input's
 * configuration, so each forward request the server receives is decoded into a message. In launch
 * the license is checked first, then the recurring license check is scheduled, and only then does
 * the transport start listening. Config merges the transport's and the codec's configuration
 * requests for the input form.
 */
package org.zennoren.enterprise.integrations.inputs.forwarder;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import jakarta.inject.Inject;

import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.shared.inputs.InputRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderCodec;

/**
 * Receives the messages that another cluster's forwarder output sends over gRPC. It launches only
 * with a valid integrations license and is stopped when a later check finds the license gone.
 */
public class ForwarderInput extends MessageInput {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderInput.class);
    public static final String NAME = "Cluster-to-Cluster Forwarder Input";
    /**
     * Built once from NAME, so the launch failure and the scheduled check report the same text.
     */
    static final String LICENSE_CHECK_FAILED_MESSAGE = EnterpriseIntegrationsLicenseChecker.formatLicenseError(NAME);

    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final InputRegistry inputRegistry;

    @AssistedInject
    public ForwarderInput(MetricRegistry metricRegistry,
                          @Assisted Configuration configuration,
                          GRPCTransport.Factory transportFactory,
                          ForwarderCodec.Factory codecFactory,
                          LocalMetricRegistry localRegistry,
                          Config config,
                          Descriptor descriptor,
                          ServerStatus serverStatus,
                          EnterpriseIntegrationsLicenseChecker licenseChecker,
                          InputRegistry inputRegistry) {
        // Transport and codec are created here from the assisted configuration, so bind address,
        // port and TLS settings come from this input's own configuration.
        super(metricRegistry, configuration, transportFactory.create(configuration), localRegistry,
                codecFactory.create(configuration), config, descriptor, serverStatus);
        this.licenseChecker = licenseChecker;
        this.inputRegistry = inputRegistry;
    }

    @Override
    public void launch(InputBuffer inputBuffer, InputFailureRecorder inputFailureRecorder) throws MisfireException {
        // This check runs before anything is scheduled or started. On failure, the exception
        // carries the same text that was passed to the checker.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new MisfireException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug("A valid Enterprise License was found.");
        // Scheduled before super.launch, so the recurring check is already in place when the
        // transport begins listening. The callback stops this instance through the InputRegistry.
        licenseChecker.scheduleLicenseCheck(LICENSE_CHECK_FAILED_MESSAGE, () -> inputRegistry.stop(this));
        super.launch(inputBuffer, inputFailureRecorder);
    }

    @FactoryClass
    public interface Factory extends MessageInput.Factory<ForwarderInput> {
        @Override
        ForwarderInput create(Configuration configuration);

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
        public Config(GRPCTransport.Factory transport, ForwarderCodec.Factory codec) {
            // Merges the transport's fields (bind address, port and TLS) with the codec's. The
            // codec's Config declares nothing beyond AbstractCodec.Config.
            super(transport.getConfig(), codec.getConfig());
        }
    }
}
