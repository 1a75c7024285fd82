/*
 * Gates an input's start on the integrations license. launch checks the license, schedules a
 * repeating check whose failure stops this input through the input registry, and only then starts
 * the transport. The same error text serves the first check, the repeating checks and the
 * MisfireException.
 */
package org.zennoren.enterprise.integrations.common;

import com.codahale.metrics.MetricRegistry;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.shared.inputs.InputRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An integration input: it launches only with a valid integrations license, and the registry stops
 * it when a later periodic check finds the license gone.
 */
public abstract class PollingInput extends MessageInput {
    private static final Logger LOG = LoggerFactory.getLogger(PollingInput.class);

    /**
     * Used by both the check at launch and the scheduled checks.
     */
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final InputRegistry inputRegistry;
    /**
     * Built once from the descriptor's name, so every check reports the same text.
     */
    private final String licenseCheckFailedMessage;

    protected PollingInput(MetricRegistry metricRegistry, Configuration configuration, Transport transport,
                           LocalMetricRegistry localRegistry, Codec codec, Config config, Descriptor descriptor,
                           ServerStatus serverStatus, EnterpriseIntegrationsLicenseChecker licenseChecker,
                           InputRegistry inputRegistry) {
        super(metricRegistry, configuration, transport, localRegistry, codec, config, descriptor, serverStatus);
        this.licenseChecker = licenseChecker;
        this.inputRegistry = inputRegistry;
        this.licenseCheckFailedMessage = EnterpriseIntegrationsLicenseChecker.formatLicenseError(descriptor.getName());
    }

    @Override
    public void launch(InputBuffer inputBuffer, InputFailureRecorder inputFailureRecorder) throws MisfireException {
        // Comes before super.launch, so an unlicensed input never starts its transport or reads
        // data.
        if (!licenseChecker.checkLicenseStatus(licenseCheckFailedMessage)) {
            throw new MisfireException(licenseCheckFailedMessage);
        }
        LOG.debug("A valid Enterprise License was found.");
        // Scheduled before the transport starts. When a later check fails, the registry stops this
        // very input.
        licenseChecker.scheduleLicenseCheck(licenseCheckFailedMessage, () -> inputRegistry.stop(this));
        super.launch(inputBuffer, inputFailureRecorder);
    }
}
